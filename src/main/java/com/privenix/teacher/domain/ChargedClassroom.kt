/*
 * Pairs a classroom filter with an optional title and a private count.
 */
package com.privenix.teacher.domain

class ChargedClassroom(
    private val count: Int,
    val gid: ClassroomFilter,
    val title: String?
)
