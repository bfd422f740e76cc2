package com.privenix.teacher.util

import java.util.Locale

fun formatSimpleTime(duration: Long): String {
    val minute = (duration / 1000 / 60).toInt()
    // Minutes are truncated but seconds are rounded, so 65,400 ms formats as "1:05".
    val second: Int = Math.round((duration / 1000.0 % 60)).toInt()
    return if (minute == 0) {
        String.format(Locale.getDefault(), "0:%02d", second)
    } else {
        String.format(Locale.getDefault(), "%d:%02d", minute, second)
    }
}
