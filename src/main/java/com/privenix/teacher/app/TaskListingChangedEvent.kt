/*
 * Data-less LiveEventBus event, a singleton shared by every sender.
 */
package com.privenix.teacher.app

import hx.infrastructure.android.lifecycle.LiveEventBus

object TaskListingChangedEvent : LiveEventBus.Event
