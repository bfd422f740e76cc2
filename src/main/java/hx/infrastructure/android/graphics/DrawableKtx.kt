/*
 * Wraps a drawable in a StateListDrawable that gives visual press feedback and, if asked, a grey
 * look when disabled. On API 21 and up the pressed look is a translucent ripple drawn over the
 * drawable. Below API 21 it is a grey-tinted copy shown while pressed. The grey copies are made by
 * drawing the drawable into a bitmap and recolouring its opaque pixels.
 */
package hx.infrastructure.android.graphics

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.StateSet

import androidx.core.content.res.ResourcesCompat

/**
 * Picks the variant by the running API level; the result replaces the receiver, which becomes a
 * layer inside it.
 */
fun Drawable.clickFeedback(context: Context, applyDisableStateBackground: Boolean = false): Drawable {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        clickFeedbackV21(this, context, applyDisableStateBackground)
    } else {
        clickFeedbackV19(this, context, applyDisableStateBackground)
    }
}

private fun clickFeedbackV21(drawable: Drawable, context: Context, applyDisableStateBackground: Boolean): Drawable {
    val gray = Color.parseColor("#999999")
    val targetWidth = drawable.intrinsicWidth
    val targetHeight = drawable.intrinsicHeight
    return StateListDrawable().apply {
        if (applyDisableStateBackground) {
            // A negative state attribute matches when that state is absent, so this entry applies
            // while the view is disabled; it is added before the wildcard because a
            // StateListDrawable uses the first matching entry.
            addState(intArrayOf(-android.R.attr.state_enabled),
                    if (targetWidth > 0 && targetHeight > 0) {
                        // Intrinsic size is -1 for drawables without one (for example a
                        // ColorDrawable), so only a positive width and height can back a bitmap.
                        val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(bitmap)
                        // This also sets the source drawable's own bounds to its intrinsic size.
                        drawable.setBounds(0, 0, targetWidth, targetHeight)
                        drawable.draw(canvas)
                        // SRC_IN keeps each pixel's alpha and replaces its colour, giving a grey
                        // silhouette of the drawable's shape.
                        canvas.drawColor(gray, PorterDuff.Mode.SRC_IN)
                        BitmapDrawable(context.resources, bitmap)
                    } else {
                        // Without a size there is no shape to trace, so the disabled state becomes
                        // a plain grey fill.
                        ColorDrawable(gray)
                    }
            )
        }
        // The wildcard matches every state and must come last; the ripple has the drawable as
        // content and no mask layer.
        addState(StateSet.WILD_CARD, RippleDrawable(ColorStateList.valueOf(Color.parseColor("#33000000")), drawable, null))
    }
}

private fun clickFeedbackV19(drawable: Drawable, context: Context, applyDisableStateBackground: Boolean): Drawable {
    val grey = ResourcesCompat.getColor(context.resources, android.R.color.darker_gray, null)
    val targetWidth = drawable.intrinsicWidth
    val targetHeight = drawable.intrinsicHeight
    // The pressed image is the same grey silhouette as the disabled one, or a flat grey fill when
    // the size is unknown.
    val clickedDrawable = if (targetWidth > 0 && targetHeight > 0) {
        val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, targetWidth, targetHeight)
        drawable.draw(canvas)
        canvas.drawColor(grey, PorterDuff.Mode.SRC_IN)
        BitmapDrawable(context.resources, bitmap)
    } else {
        ColorDrawable(grey)
    }

    return StateListDrawable().apply {
        if (applyDisableStateBackground) {
            addState(intArrayOf(-android.R.attr.state_enabled),
                    if (targetWidth > 0 && targetHeight > 0) {
                        val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(bitmap)
                        drawable.setBounds(0, 0, targetWidth, targetHeight)
                        drawable.draw(canvas)
                        canvas.drawColor(grey, PorterDuff.Mode.SRC_IN)
                        BitmapDrawable(context.resources, bitmap)
                    } else {
                        ColorDrawable(grey)
                    }
            )
        }
        // Pressed must precede the wildcard, or the wildcard would always win.
        addState(intArrayOf(android.R.attr.state_pressed), clickedDrawable)
        addState(StateSet.WILD_CARD, drawable)
    }
}
