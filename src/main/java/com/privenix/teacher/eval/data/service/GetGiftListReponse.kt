/*
 * Gson model of the gift-list reply. EvalServiceDataSource reads data only when code is 20000, and
 * it copies each Gift's name, type and url into a RealGift.
 */
package com.privenix.teacher.eval.data.service

import com.google.gson.annotations.SerializedName

class GetGiftListReponse internal constructor(
        @SerializedName("code")
        val code: Int,
        @SerializedName("data")
        val data: List<Gift>,
        @SerializedName("errMsg")
        val errMsg: String?
) {
    class Gift internal constructor(
            @SerializedName("name")
            val name: String,
            @SerializedName("type")
            val type: Int,
            @SerializedName("url")
            val url :String
    )
}
