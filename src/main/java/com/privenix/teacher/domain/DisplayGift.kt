/*
 * Serializable gift with an image URL and a start time.
 */
package com.privenix.teacher.domain

import java.io.Serializable

class DisplayGift(
    val giftUrl: String,
    val startTime: Long
) : Serializable
