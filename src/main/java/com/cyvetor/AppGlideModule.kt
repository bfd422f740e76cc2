/*
 * Configures Glide's app-wide defaults: request options applied to every load, plus a disk cache
 * kept in the app's internal cache directory.
 */
package com.cyvetor

import android.content.Context
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.request.RequestOptions

@GlideModule
class AppGlideModule : com.bumptech.glide.module.AppGlideModule() {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        super.applyOptions(context, builder)

        // RGB_565 halves bitmap memory compared with ARGB_8888 but drops alpha; it is only a
        // preference, so Glide may still decode some images differently.
        val defaultOptions = RequestOptions()
            .format(DecodeFormat.PREFER_RGB_565)
            .placeholder(R.mipmap.ic_placeholder)
        builder.setDefaultRequestOptions(defaultOptions)

        // 1 GiB internal disk cache
        builder.setDiskCache(InternalCacheDiskCacheFactory(context, 1024L * 1024 * 1024))
    }
}
