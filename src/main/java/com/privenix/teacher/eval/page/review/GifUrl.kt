package com.privenix.teacher.eval.page.review

/**
 * One entry of ReviewInfo.gifUrls, "key,url" split at the comma: the demo word and the path of its
 * gif.
 */
class GifUrl(
    val key: String,
    val url: String
)
