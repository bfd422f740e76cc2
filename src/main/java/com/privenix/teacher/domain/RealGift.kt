/*
 * Describes a real gift with a private name, a numeric type and a URL.
 */
package com.privenix.teacher.domain

class RealGift(
    private val name: String,
    val type: Int,
    val url: String
)
