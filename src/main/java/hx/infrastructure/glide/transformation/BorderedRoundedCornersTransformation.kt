/*
 * Draws a Glide bitmap as a rounded rectangle with an optional stroke border of a given thickness
 * and color. transform paints the source into a pooled ARGB_8888 bitmap of the source's own size
 * and ignores outWidth and outHeight. updateDiskCacheKey feeds the class name and all three
 * settings into the cache key.
 */
package hx.infrastructure.glide.transformation

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import java.security.MessageDigest

class BorderedRoundedCornersTransformation(
    private val radius: Float,
    private val borderThickness: Float,
    private val borderColor: Int
) : BitmapTransformation() {

  /**
   * The key holds each of the three values, so different settings never share a cached result.
   */
  override fun updateDiskCacheKey(messageDigest: MessageDigest) {
    messageDigest.update(("BorderedRoundedCornersTransformation" +
        "$radius,$borderThickness,$borderColor").toByteArray())
  }

  override fun transform(
      bitmapPool: BitmapPool,
      source: Bitmap,
      outWidth: Int,
      outHeight: Int
  ): Bitmap {
    val sourceWidth = source.width
    val sourceHeight = source.height
    val bitmap = bitmapPool.get(sourceWidth, sourceHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint()
    // The rectangle is inset by half the border, so a stroke centred on its edge stays inside the
    // bitmap. For example, thickness 4 on a 100×100 bitmap gives a rectangle from 2 to 98, and the
    // stroke covers 0 to 100.
    val half = borderThickness / 2

    paint.isAntiAlias = true
    // The CLAMP shader maps source pixels to the same coordinates, so the rounded fill shows the
    // image where it lies.
    paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

    canvas.drawRoundRect(
        RectF(half, half, sourceWidth - half, sourceHeight - half),
        radius, radius,
        paint
    )

    // A thickness of zero or less skips the stroke and leaves only the rounded fill.
    if (borderThickness > 0) {
      val borderPaint = Paint()
      borderPaint.isAntiAlias = true
      borderPaint.color = borderColor
      borderPaint.style = Paint.Style.STROKE
      borderPaint.strokeWidth = borderThickness
      canvas.drawRoundRect(
          RectF(half, half, sourceWidth - half, sourceHeight - half),
          radius, radius,
          borderPaint
      )
    }

    return bitmap
  }
}
