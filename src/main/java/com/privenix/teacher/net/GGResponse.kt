/*
 * A generic response envelope with a status code, an error message and a typed data payload.
 */
package com.privenix.teacher.net

import androidx.annotation.Keep

@Keep
class GGResponse<out T>(val code: Int, val errMsg: String, val data: T)
