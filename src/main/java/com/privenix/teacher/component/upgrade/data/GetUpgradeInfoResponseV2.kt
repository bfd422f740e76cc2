/*
 * Holds the upgrade check response as Gson fills it from JSON, each property mapped to a
 * snake_case field and settable only inside the class; a Patch describes a download that applies
 * from one earlier version.
 */
package com.privenix.teacher.component.upgrade.data

import com.google.gson.annotations.SerializedName

class GetUpgradeInfoResponseV2 {
    @SerializedName("version")
    lateinit var newestVersion: String
        private set

    @SerializedName("download_url")
    lateinit var downloadUrl: String
        private set

    @SerializedName("promotion")
    lateinit var promotion: String
        private set

    /**
     * A lateinit field missing from the JSON throws when read, which checkUpgradeInfo returns as a
     * Failure.
     */
    @SerializedName("patches")
    lateinit var patches: List<Patch>
        private set

    @SerializedName("timestamp")
    var timestamp: Long = 0
        private set

    class Patch {
        @SerializedName("from")
        var fromVersion: String? = null
            private set

        @SerializedName("url")
        lateinit var patchUrl: String
            private set

        @SerializedName("size")
        var size: Long = 0
            private set
    }
}
