/*
 * Holds upgrade details, which are the newest version, download URL, promotion text, update
 * timestamp and an optional patch. The patch's local paths default to null and its state to NONE,
 * so a fresh patch has nothing on disk yet.
 */
package com.privenix.teacher.domain

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class UpgradeInfoV2(
    val newestVersion: String,
    val downloadUrl: String,
    val promotion: String,
    val patch: Patch?,
    val updateTimestamp: Long
) : Serializable {

    @Keep
    data class Patch(
        val fromVersion: String,
        val url: String,
        val size: Long,
        val patchPath: String? = null,
        val newApkPath: String? = null,
        val state: PatchState = PatchState.NONE
    ) : Serializable {

        enum class PatchState(private val value: Int) {
            NONE(0),
            DOWNLOADED(1),
            PATCHED(2);

        }
    }

    companion object {
        /**
         * As a const in the companion it becomes a static field, which fixes the serialized
         * version of UpgradeInfoV2.
         */
        const val serialVersionUID = 1L
    }
}
