package hx.infrastructure.android.widget

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/**
 * A TextureView that is always square. The side is the smaller of the measured width and height,
 * so the square fits in the space given; if one side measures 0 (unspecified), the other is used.
 */
class SquareTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val w = measuredWidth
        val h = measuredHeight
        // For example, 800 by 600 gives 600, and 0 by 600 gives 600.
        val side = if (w == 0 || h == 0) maxOf(w, h) else minOf(w, h)
        setMeasuredDimension(side, side)
    }
}
