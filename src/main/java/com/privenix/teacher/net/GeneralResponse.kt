/*
 * A response that holds only a status code and an error message, with no data payload.
 */
package com.privenix.teacher.net

import androidx.annotation.Keep

@Keep
class GeneralResponse(val code: Int, val errMsg: String)
