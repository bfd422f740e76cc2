/*
 * Gift-list request body; Gson serializes the token under "key".
 */
package com.privenix.teacher.eval.data.service

import com.google.gson.annotations.SerializedName

class GetGiftListRequest internal constructor(@SerializedName("key") private val token: String)
