/*
 * Gson maps the upload reply's capitalized Msg, Code and Data.URL keys onto these fields. Outside
 * code can read the fields but cannot set them.
 */
package com.privenix.teacher.net

import com.google.gson.annotations.SerializedName

class UploadResponse {
  @SerializedName("Msg")
  var msg: String? = null
    private set
  @SerializedName("Code")
  var code: Int = 0
    private set
  @SerializedName("Data")
  var data: UploadResponse.Data? = null
    private set

  class Data {
    @SerializedName("URL")
    var url: String? = null
      private set

  }

}
