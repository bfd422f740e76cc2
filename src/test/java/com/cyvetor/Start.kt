package com.cyvetor

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start command (see README): runs the app as a device would and prints the page on top. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        // This prints rather than asserts, so the command passes whatever page ends up on top.
        println(AppRun.describe(AppRun.start()))
    }
}
