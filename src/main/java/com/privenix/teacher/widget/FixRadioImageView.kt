package com.privenix.teacher.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view of fixed aspect ratio: its height is its width times [RATIO], the ratio the
 * evaluation canvas laid over the task photo keeps, so the photo and the strokes line up.
 */
class FixRadioImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super.onMeasure sets measuredWidth; only the height is replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The height spec is ignored. For example, a width of 1000 px gives a height of 1312 px.
        setMeasuredDimension(measuredWidth, (measuredWidth * RATIO).toInt())
    }

    companion object {
        /** Height over width, as page.eval.widget.CanvasView measures itself. */
        const val RATIO = 1.312762975692749
    }
}
