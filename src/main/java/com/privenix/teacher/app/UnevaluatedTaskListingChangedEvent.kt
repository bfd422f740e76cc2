/*
 * Singleton LiveEventBus event with no fields, shared by all senders.
 */
package com.privenix.teacher.app

import hx.infrastructure.android.lifecycle.LiveEventBus

object UnevaluatedTaskListingChangedEvent : LiveEventBus.Event
