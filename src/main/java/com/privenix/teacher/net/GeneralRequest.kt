/*
 * A request body that holds one key string, kept from shrinking by @Keep.
 */
package com.privenix.teacher.net

import androidx.annotation.Keep

@Keep
class GeneralRequest(val key: String)
