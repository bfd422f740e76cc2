package com.privenix.teacher.util

import java.util.Locale

fun formatSimpleTime(duration: Long): String {
    // The duration is rounded to whole seconds before it is split, so 65,400 ms formats as "1:05"
    // and 119,600 ms as "2:00".
    val seconds = Math.round(duration / 1000.0)
    val minute = (seconds / 60).toInt()
    val second: Int = (seconds % 60).toInt()
    return if (minute == 0) {
        String.format(Locale.getDefault(), "0:%02d", second)
    } else {
        String.format(Locale.getDefault(), "%d:%02d", minute, second)
    }
}
