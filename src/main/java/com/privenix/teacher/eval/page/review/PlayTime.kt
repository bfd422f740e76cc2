/*
 * Keyed start and end time strings, with an optional gif URL that starts empty.
 */
package com.privenix.teacher.eval.page.review

class PlayTime(
    val key: String,
    val start_time: String,
    val end_time: String
) {
    var gif_url: String? =  ""
}
