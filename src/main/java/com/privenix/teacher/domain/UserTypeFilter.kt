/*
 * Wraps a nullable Int as a user-type filter: null is ALL, 1 is VIP and 0 is JUST_EXP. When an Int
 * must be non-null, -1 stands for null.
 */
package com.privenix.teacher.domain

@JvmInline
value class UserTypeFilter private constructor(
    private val value: Int?
) {

    fun isVip(): Boolean {
        return value == 1
    }

    fun toNonNullInt(): Int {
        return value ?: -1
    }

    companion object Cont {
        val ALL = UserTypeFilter(null)
        val JUST_VIP = UserTypeFilter(1)
        val JUST_EXP = UserTypeFilter(0)

        /**
         * Reverses toNonNullInt, so ALL gives -1 and -1 gives ALL again, while 0 and 1 wrap
         * unchanged.
         */
        fun fromNonNullInt(value: Int): UserTypeFilter {
            if (value == -1) {
                return UserTypeFilter(null)
            }
            return UserTypeFilter(value)
        }

        /**
         * Returns an Int, not a filter: true gives 1 and false gives 0.
         */
        fun fromBoolean(boolean: Boolean): Int {
            return if (boolean) 1 else 0
        }
    }
}
