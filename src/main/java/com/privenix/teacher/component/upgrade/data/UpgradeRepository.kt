/*
 * Fetches the upgrade description for the running app variant, turns it into an UpgradeInfoV2, and
 * keeps an accepted one in SharedPreferences as JSON. checkUpgradeInfo only builds a value and
 * reports any error as DataResult.Failure; it stores nothing, so a caller must pass the result to
 * updateUpgradeInfo to persist it. getUpgradeInfoV2 and updateUpgradeInfo run the store's read and
 * write on the IO dispatcher. The store keeps a format marker next to the JSON: reads return a
 * 0.0.0 placeholder unless the marker is 1, and the first write or a format change sets it to 1.
 */
package com.privenix.teacher.component.upgrade.data

import android.content.SharedPreferences
import com.google.gson.Gson
import com.privenix._teacher.WhichAppFacade
import com.privenix.teacher.component.upgrade.isNewerVersion
import com.privenix.teacher.domain.UpgradeInfoV2
import hx.infrastructure.android.app.AppInfoProvider
import hx.infrastructure.android.content.SharedPreferencesHolder
import hx.infrastructure.android.content.SharedPreferencesHolderProperty
import hx.infrastructure.collection.DataResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpgradeRepository(
    sp: SharedPreferences,
    private val upgradeService: UpgradeService,
    private val gson: Gson,
    appInfoProvider: AppInfoProvider
) {
    /**
     * Declared inner so it reuses the repository's gson for both parsing and writing.
     */
    inner class UpgradeInfoStore(override val sp: SharedPreferences) : SharedPreferencesHolder {
        /**
         * Stored under the key upgradeInfoV2HashCode; only the value 1 means the JSON can be
         * parsed as UpgradeInfoV2.
         */
        var upgradeInfoV2SerialVersionID by SharedPreferencesHolderProperty.Int("upgradeInfoV2HashCode")
        var jsonUpgradeInfoV2 by SharedPreferencesHolderProperty.String()

        /**
         * Any marker other than 1, including 0, yields the same placeholder, so callers always get
         * a value with version 0.0.0 and no patch before the first write.
         */
        fun getUpgradeInfoV2(): UpgradeInfoV2 = when {
            upgradeInfoV2SerialVersionID == 0 -> UpgradeInfoV2(
                newestVersion = "0.0.0",
                downloadUrl = "",
                promotion = "",
                patch = null,
                updateTimestamp = 0
            )
            upgradeInfoV2SerialVersionID != 1 -> UpgradeInfoV2(
                newestVersion = "0.0.0",
                downloadUrl = "",
                promotion = "",
                patch = null,
                updateTimestamp = 0
            )
            else -> gson.fromJson(jsonUpgradeInfoV2, UpgradeInfoV2::class.java)
        }

        // The stored info is replaced when nothing is stored yet, the stored format differs,
        // the timestamp changed, or the patch state has advanced.
        fun setUpgradeInfoV2(value: UpgradeInfoV2) {
            when {
                jsonUpgradeInfoV2.isEmpty() -> {
                    upgradeInfoV2SerialVersionID = 1
                    jsonUpgradeInfoV2 = gson.toJson(value)
                }
                upgradeInfoV2SerialVersionID != 1 -> {
                    upgradeInfoV2SerialVersionID = 1
                    jsonUpgradeInfoV2 = gson.toJson(value)
                }
                else -> {
                    // Parsed only on this path, where the marker says the stored JSON has the
                    // current format.
                    val storedValue = gson.fromJson(jsonUpgradeInfoV2, UpgradeInfoV2::class.java)
                    if (storedValue.updateTimestamp != value.updateTimestamp) {
                        jsonUpgradeInfoV2 = gson.toJson(value)
                    } else {
                        // With equal timestamps, a stored patch in state 1 is replaced by one in
                        // state 2, but not by another state 1 or by a value with no patch.
                        if (storedValue.patch == null) {
                            jsonUpgradeInfoV2 = gson.toJson(value)
                        } else if (value.patch != null) {
                            if (storedValue.patch.state < value.patch.state) {
                                jsonUpgradeInfoV2 = gson.toJson(value)
                            }
                        }
                    }

                }
            }
        }
    }

    private val upgradeInfoStore = UpgradeInfoStore(sp)

    /**
     * Read once at construction, and every check compares against this value.
     */
    private val appVersion = appInfoProvider.appVersion()

    suspend fun checkUpgradeInfo(): DataResult<UpgradeInfoV2> {
        try {
            // Any other variant throws, and the catch below returns that as a Failure.
            val url = "droid_teacher" + when {
                WhichAppFacade.isOriginApp() -> "_check_upgrade.json"
                WhichAppFacade.isReviewerApp() -> "_reviewer_check_upgrade.json"
                WhichAppFacade.isSpeakerApp() -> "_speaker_check_upgrade.json"
                else -> throw IllegalStateException("不支持的应用。")
            }

            val body = upgradeService.getAsync("https://upgrade.example/app_json/${url}").await()
            val getUpgradeResult = Gson().fromJson(body.string(), GetUpgradeInfoResponseV2::class.java)

            // Compared part by part as numbers, so "1.10.0" is newer than "1.9.0".
            val value = if (isNewerVersion(getUpgradeResult.newestVersion, appVersion)) {
                UpgradeInfoV2(
                    newestVersion = getUpgradeResult.newestVersion,
                    downloadUrl = getUpgradeResult.downloadUrl,
                    promotion = getUpgradeResult.promotion,
                    patch = getUpgradeResult.patches.find { it.fromVersion == appVersion }?.let {
                        UpgradeInfoV2.Patch(
                            fromVersion = it.fromVersion!!,
                            url = it.patchUrl,
                            size = it.size
                        )
                    },
                    updateTimestamp = getUpgradeResult.timestamp
                )
            }
            else {
                // When the server version is not newer, the result reports the installed version
                // with empty texts and timestamp 0.
                UpgradeInfoV2(appVersion, "", "", null, 0)
            }


            return DataResult.Success(
                data = value
            )
        } catch (th: Throwable) {
            return DataResult.Failure(
                throwable = th
            )
        }
    }

    suspend fun getUpgradeInfoV2(): UpgradeInfoV2 =
        withContext(Dispatchers.IO) {
            upgradeInfoStore.getUpgradeInfoV2()
        }

    suspend fun updateUpgradeInfo(value: UpgradeInfoV2) {
        withContext(Dispatchers.IO) {
            upgradeInfoStore.setUpgradeInfoV2(value)
        }
    }
}
