/*
 * Draws a horizontal progress bar on a transparent TextureView: one blue bar per finished segment
 * length, each followed by a gap, then a blue bar for the current progress. setSuffixSlice stores
 * the segment lengths and redraws at zero progress, and updateProgress clears and redraws the
 * whole bar on each call. Every length is scaled against the larger of the segments' sum and a
 * five-minute floor, so the bar fills the width only once the total passes that floor.
 */
package com.privenix.teacher.eval.page.eval.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.TypedValue
import android.view.TextureView
import androidx.core.content.res.ResourcesCompat
import com.privenix.teacher.eval.R

class ProgressIndicator : TextureView {

    companion object {
        /**
         * Floor for the scaling total, in the same units as slice and progress values
         * (milliseconds, going by its comment); a total below it is scaled against it.
         */
        private const val DEFAULT_AUDIO_LENGTH = 60 * 5 * 1000 // 5 minutes
        /**
         * Space for at least this many gaps is reserved even when there are fewer slices.
         */
        private val DEFAULT_COUNT_OF_SLICES = 5
    }

    /**
     * 4 dp converted to pixels for the current display density.
     */
    private val gapWidth: Float by lazy {
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            4f,
            context.resources.displayMetrics
        )
    }

    private val bluePaint: Paint by lazy {
        Paint().apply {
            color = ResourcesCompat.getColor(
                context.resources,
                R.color.blue,
                null
            )
            style = Paint.Style.FILL
        }
    }

    /**
     * Drawing with a fully transparent colour over the cleared canvas leaves the gap empty.
     */
    private val transparentPaint: Paint by lazy {
        Paint().apply {
            color = ResourcesCompat.getColor(
                context.resources,
                android.R.color.transparent,
                null
            )
            style = Paint.Style.FILL
        }
    }

    private var suffixSlices: List<Long>? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Without this, the cleared pixels would not show the views behind this one.
        isOpaque = false
    }

    fun updateProgress(progress: Long) {
        // lockCanvas returns null while the surface is not available, and then nothing is drawn.
        val canvas: Canvas? = lockCanvas()

        if (canvas != null) {
            // clear canvas content.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            var currentStartX = 0F
            val widthIsVisualLength = height.toFloat()

            val abstractAudioLength = getAbstractWidth(suffixSlices)
            // Example: width 1000 px, gap 10 px, slices [60000, 120000] give a total of
            // max(300000, 180000) = 300000 and an available width of 1000 - 5 * 10 = 950. The
            // first bar spans 0 to 190, the second 200 to 580, and progress starts at 590.
            val widthPerSlice = getAvailableWidth(suffixSlices?.size?: 0)
            suffixSlices?.forEach {
                val visualWidthPerSlice = widthPerSlice * (it / abstractAudioLength)

                val endX = currentStartX + visualWidthPerSlice
                canvas.drawRect(currentStartX, 0f, endX, widthIsVisualLength, bluePaint)
                canvas.drawRect(endX, 0f, endX + gapWidth, widthIsVisualLength, transparentPaint)

                currentStartX = endX + gapWidth
            }
            // The progress bar starts just after the last gap and uses the same scale as the
            // slices.
            canvas.drawRect(
                currentStartX,
                0F,
                currentStartX + (widthPerSlice * (progress / abstractAudioLength)),
                height.toFloat(),
                bluePaint
            )
            unlockCanvasAndPost(canvas)
        }
    }

    fun setSuffixSlice(slices: List<Long>) {
        suffixSlices = slices

        // Redraws at once, so the new slices show before any progress is reported.
        updateProgress(0)
    }

    private fun getAvailableWidth(sizeOfSlices: Int): Float {
        // Each slice is followed by one gap, so more than five slices reserve one gap per slice.
        val totalGapsWidth = Math.max(DEFAULT_COUNT_OF_SLICES, sizeOfSlices) * gapWidth
        return width - totalGapsWidth
    }

    private fun getAbstractWidth(suffixSlices: List<Long>?): Float {
        // A null or empty list sums to 0 and falls back to the floor.
        return Math.max(DEFAULT_AUDIO_LENGTH, suffixSlices?.sum()?.toInt() ?: 0).toFloat()
    }
}
