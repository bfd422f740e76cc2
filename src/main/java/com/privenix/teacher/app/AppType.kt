/*
 * App variants that the WhichApp predicates compare appType against.
 */
package com.privenix.teacher.app

enum class AppType {
    ORIGIN, REVIEWER, SPEAKER,REVIEWER_GO
}
