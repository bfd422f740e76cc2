/*
 * LiveEventBus event whose taskId is zero for every instance.
 */
package com.privenix.teacher.app

import hx.infrastructure.android.lifecycle.LiveEventBus

class MismatchEvent : LiveEventBus.Event {
    val taskId: Long = 0
}
