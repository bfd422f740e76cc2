/*
 * Builds ShapeDrawables filled with one solid colour: rounded rectangles with equal or per-corner
 * radii, and ovals. A View extension sets a rounded, top-to-bottom gradient background, deferred
 * to the first pre-draw pass so that the view's height is known.
 */
package hx.infrastructure.android.graphics

import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.graphics.drawable.shapes.RoundRectShape
import android.view.View
import android.view.ViewTreeObserver

/**
 * see [ShapeDrawable], [RoundRectShape]
 */
fun roundColorDrawable(color: Int, radius: Float): ShapeDrawable {
    // RoundRectShape reads eight values, an x and y radius for each corner clockwise from
    // top-left; repeating radius makes all four corners circular.
    val listOfRadius = FloatArray(8, { radius })
    val shape = RoundRectShape(listOfRadius, null, null)
    val drawable = ShapeDrawable(shape)
    drawable.paint.run {
        this.color = color
    }
    return drawable
}

/** This colour as a [roundColorDrawable] of the given corner radius. */
@JvmName("intRoundColorDrawable")
fun Int.roundColorDrawable(radius: Float): ShapeDrawable = roundColorDrawable(this, radius)

/**
 * see [ShapeDrawable], [RoundRectShape]
 */
fun roundColorDrawable(color: Int, topLeft: Float, topRight: Float, bottomLeft: Float, bottomRight: Float): ShapeDrawable {
    // The clockwise order puts bottom-right before bottom-left, so for (topLeft 4, topRight 0,
    // bottomLeft 8, bottomRight 0) the array is 4,4,0,0,0,0,8,8.
    val listOfRadius = floatArrayOf(topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft)
    val shape = RoundRectShape(listOfRadius, null, null)
    val drawable = ShapeDrawable(shape)
    drawable.paint.run {
        this.color = color
    }
    return drawable
}

/**
 * 设置圆角渐变色
 */
fun View.postSetRoundGradientDrawableVertical(colorStart: Int, colorEnd: Int, radius: Float, wrap: ((ShapeDrawable) -> Drawable)? = null) {
    // Before layout the height is 0, so the gradient is built inside a pre-draw listener instead
    // of now.
    val vto = this.viewTreeObserver
    vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            val listOfRadius = FloatArray(8, { radius })
            val shape = RoundRectShape(listOfRadius, null, null)
            val drawableContent: ShapeDrawable = ShapeDrawable(shape)
            drawableContent.paint.apply {
                // The gradient spans y = 0 to the view's height, starting at colorStart at the top
                // and ending at colorEnd at the bottom.
                shader = LinearGradient(0f, 0f, 0f, height.toFloat(),
                        colorStart, colorEnd, Shader.TileMode.REPEAT)
            }
            // wrap lets the caller put the shape inside another drawable, such as one from
            // clickFeedback, before it becomes the background.
            background = wrap?.invoke(drawableContent) ?: drawableContent

            // A ViewTreeObserver can stop being alive once the view is attached, so removal then
            // goes through the view's current observer; either way the listener runs only once.
            if (vto.isAlive) {
                vto.removeOnPreDrawListener(this)
            } else {
                this@postSetRoundGradientDrawableVertical.viewTreeObserver.removeOnPreDrawListener(this)
            }
            // Returning true lets this drawing pass go ahead.
            return true
        }
    })
}

/**
 * see [ShapeDrawable], [OvalShape]
 */
fun ovalColorDrawable(color: Int): ShapeDrawable {
    val drawable = ShapeDrawable(OvalShape())
    drawable.paint.run {
        this.color = color
    }
    return drawable
}
