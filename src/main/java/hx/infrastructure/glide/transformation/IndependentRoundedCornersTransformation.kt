/*
 * Rounds each corner of a Glide bitmap with its own radius; every radius defaults to zero.
 * transform draws the source through a CLAMP bitmap shader into a pooled ARGB_8888 bitmap of the
 * source's size, as four rounded rectangles, one for each quadrant. On Lollipop and later each
 * draw is clipped to its quadrant. On older versions the four shapes are drawn unclipped.
 * updateDiskCacheKey includes all four radii.
 */
package hx.infrastructure.glide.transformation

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import java.security.MessageDigest

class IndependentRoundedCornersTransformation(
    private val leftTop: Float = 0f,
    private val rightTop: Float = 0f,
    private val leftBottom: Float = 0f,
    private val rightBottom: Float = 0f
) : BitmapTransformation() {

  /**
   * The key holds each of the four radii, so distinct radius sets never collide.
   */
  override fun updateDiskCacheKey(messageDigest: MessageDigest) {
    messageDigest.update(("IndependentRoundedCornersTransformation" +
        "$leftTop,$rightTop,$leftBottom,$rightBottom").toByteArray())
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
    // Enables alpha so the area cut away at each corner can stay transparent.
    bitmap.setHasAlpha(true)
    val canvas = Canvas(bitmap)
    val paint = Paint()
    paint.isAntiAlias = true
    paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

    val width = sourceWidth.toFloat()
    val height = sourceHeight.toFloat()
    val w2 = width / 2
    val h2 = height / 2
    // Each box covers its quadrant and extends by its radius past the centre lines, so only its
    // own rounded corner falls inside the quadrant. For example, 200×100 with leftTop 10 gives a
    // box from 0,0 to 110,60, and its arc sits within 0..100 × 0..50.
    val leftTopBounds = RectF(0f, 0f, leftTop + w2, leftTop + h2)
    val leftBottomBounds = RectF(0f, h2 - leftBottom, leftBottom + w2, height)
    // sourceWidth / 2 is integer division, so with an odd width this left edge sits half a pixel
    // left of w2.
    val rightTopBounds = RectF(sourceWidth / 2 - rightTop, 0f, width, rightTop + h2)
    val rightBottomBounds = RectF(
        sourceWidth / 2 - rightBottom,
        h2 - rightBottom, width, height
    )

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Each saveLayer, clipRect and restore group confines one rounded rectangle to its quadrant,
      // so the shapes do not overlap one another.
      canvas.saveLayer(0f, 0f, width, height, paint)
      canvas.clipRect(0f, 0f, w2, h2)
      canvas.drawRoundRect(leftTopBounds, leftTop, leftTop, paint)
      canvas.restore()
      canvas.saveLayer(0f, 0f, width, height, paint)
      canvas.clipRect(0f, h2, w2, height)
      canvas.drawRoundRect(leftBottomBounds, leftBottom, leftBottom, paint)
      canvas.restore()
      canvas.saveLayer(0f, 0f, width, height, paint)
      canvas.clipRect(w2, 0f, width, h2)
      canvas.drawRoundRect(rightTopBounds, rightTop, rightTop, paint)
      canvas.restore()
      canvas.clipRect(w2, h2, width, height)
      canvas.drawRoundRect(rightBottomBounds, rightBottom, rightBottom, paint)
    } else {
      canvas.drawRoundRect(leftTopBounds, leftTop, leftTop, paint)
      canvas.drawRoundRect(leftBottomBounds, leftBottom, leftBottom, paint)
      canvas.drawRoundRect(rightTopBounds, rightTop, rightTop, paint)
      canvas.drawRoundRect(rightBottomBounds, rightBottom, rightBottom, paint)
    }
    return bitmap
  }
}
