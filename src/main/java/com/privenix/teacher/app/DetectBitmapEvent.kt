/*
 * LiveEventBus event carrying a task id, bitmap URL, size and supposed word, all private to the
 * class.
 */
package com.privenix.teacher.app

import hx.infrastructure.android.lifecycle.LiveEventBus

open class DetectBitmapEvent(
        private val taskId: Long,
        private val bitmapUrl: String,
        private val width: Int,
        private val height: Int,
        private val supposedWord: String) : LiveEventBus.Event {
    companion object {
        /**
         * Shared instance with zeroed id and size and empty strings.
         */
        object CancelEvent : DetectBitmapEvent(0, "", 0, 0, "")
    }
}
