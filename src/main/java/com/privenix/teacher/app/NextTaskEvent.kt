/*
 * Data-less LiveEventBus event; every sender shares this one instance.
 */
package com.privenix.teacher.app

import hx.infrastructure.android.lifecycle.LiveEventBus

object NextTaskEvent : LiveEventBus.Event
