/*
 * Describes the running app variant through appType, with default predicates that each compare it
 * to one AppType value.
 */
package com.privenix.teacher.app

//尽量少用吧，也许有更简化的办法
interface WhichApp {
    val appType: AppType
    /**
     * Each predicate tests a different enum value, so at most one returns true.
     */
    fun isOriginApp(): Boolean {
        return appType == AppType.ORIGIN
    }

    fun isReviewerApp(): Boolean {
        return appType == AppType.REVIEWER
    }

    fun isReviewerGoApp(): Boolean {
        return appType == AppType.REVIEWER_GO
    }

    fun isSpeakerApp(): Boolean {
        return appType == AppType.SPEAKER
    }
}
