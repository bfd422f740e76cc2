/*
 * An exception that carries a numeric code, and whose message is the code followed by the text.
 */
package com.privenix.teacher.net

class ApiException(val code: Int, private val msg: String) : Exception("$code, $msg")
