/*
 * Chooses the Umeng app key by asking the injected WhichApp which variant is running.
 */
package com.privenix.teacher.app

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

object Config : KoinComponent {
    val whichApp: WhichApp by inject()

    /**
     * Computed once on first read, so a WhichApp binding must already exist in Koin; REVIEWER_GO
     * matches no branch and gets the else value.
     */
    val UMENG_APP_KEY by lazy {
        when {
            whichApp.isOriginApp() -> "YOUR_UMENG_APP_KEY_ORIGIN"
            whichApp.isReviewerApp() -> "YOUR_UMENG_APP_KEY_REVIEWER"
            whichApp.isSpeakerApp() -> "YOUR_UMENG_APP_KEY_SPEAKER"
            else -> ""
        }
    }
}
