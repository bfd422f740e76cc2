// Stand-in for com.warkiz.tickseekbar (TickSeekBar is not served by any registry here): a SeekBar with
// a text under each tick, with only the members this app calls.
package com.warkiz.tickseekbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.SeekBar

/** What a change of the bar reports: the tick index reached, its text, and whether a touch made it. */
class SeekParams(val seekBar: TickSeekBar) {
    var progress: Int = 0
    var fromUser: Boolean = false
    var tickText: String? = null
}

/** Told of every change of the bar and of the start and end of each touch. */
interface OnSeekChangeListener {
    fun onSeeking(seekParams: SeekParams?)
    fun onStartTrackingTouch(seekBar: TickSeekBar?)
    fun onStopTrackingTouch(seekBar: TickSeekBar?)
}

/** A bar of ticks 0..n-1, one per text of [customTickTexts]; the texts are drawn under the ticks. */
class TickSeekBar(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs) {
    private var tickTexts: Array<String> = emptyArray()
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
    }

    fun customTickTexts(texts: Array<String>) {
        tickTexts = texts
        max = texts.size - 1
        invalidate()
    }

    fun setOnSeekChangeListener(listener: OnSeekChangeListener) {
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) =
                listener.onSeeking(SeekParams(this@TickSeekBar).also {
                    it.progress = progress
                    it.fromUser = fromUser
                    it.tickText = tickTexts.getOrNull(progress)
                })

            override fun onStartTrackingTouch(seekBar: SeekBar) = listener.onStartTrackingTouch(this@TickSeekBar)
            override fun onStopTrackingTouch(seekBar: SeekBar) = listener.onStopTrackingTouch(this@TickSeekBar)
        })
    }

    fun setThumbDrawable(drawable: Drawable) {
        thumb = drawable
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (tickTexts.size < 2) return
        val track = width - paddingLeft - paddingRight
        tickTexts.forEachIndexed { i, text ->
            canvas.drawText(text, paddingLeft + track * i / (tickTexts.size - 1f), height - textPaint.descent(), textPaint)
        }
    }
}
