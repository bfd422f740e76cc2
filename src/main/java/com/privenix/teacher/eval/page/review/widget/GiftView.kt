package com.privenix.teacher.eval.page.review.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.privenix.teacher.domain.DisplayGift

/**
 * Shows the gifts of an evaluation as playback passes their start times: each added gift shows
 * in the middle for a while and then goes, so a gift reached again after a seek back shows again.
 */
class GiftView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    companion object {
        /**
         * Each gift stays on screen this long, in milliseconds.
         */
        private const val SHOW_MS = 3000L
    }

    fun addImageView(gift: DisplayGift) {
        // 96dp in pixels for the current screen; at a density of 2.0 this is 192.
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96f, resources.displayMetrics).toInt()
        val iv = ImageView(context)
        addView(iv, LayoutParams(size, size, Gravity.CENTER))
        Glide.with(this).load(gift.giftUrl).into(iv)
        // Every gift has its own view and its own timer, so gifts added close together stack in
        // the middle and leave one by one.
        postDelayed({ removeView(iv) }, SHOW_MS)
    }
}
