/*
 * Shrinks or enlarges a Glide bitmap's content about its centre by a fixed factor, inside a bitmap
 * of the source's own size. transform scales the shader's local matrix around the centre and fills
 * only the matching centred rectangle of the pooled bitmap. updateDiskCacheKey keys on the class
 * name plus scale times 11.
 */
package hx.infrastructure.glide.transformation

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import java.security.MessageDigest

class ScaleTransformation(
    private val scale: Float
) : BitmapTransformation() {

  override fun updateDiskCacheKey(messageDigest: MessageDigest) {
    messageDigest.update(("ScaleTransformation" + scale * 11).toByteArray())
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
    val validActualWidth = sourceWidth.toFloat()
    val validInnerWidth = validActualWidth * scale
    val validActualHeight = sourceHeight.toFloat()
    val validInnerHeight = validActualHeight * scale
    val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    val matrix = Matrix()
    // The pivot uses integer halves, so for odd sizes it sits half a pixel left of or above the
    // float centre that the rectangle uses.
    matrix.setScale(scale, scale, (sourceWidth / 2).toFloat(), (sourceHeight / 2).toFloat())
    shader.setLocalMatrix(matrix)

    paint.isAntiAlias = true
    paint.shader = shader

    // The rectangle is the scaled size centred in the bitmap. For example, 100×80 at 0.5 gives
    // 25,20 to 75,60, where the shader shows the whole source shrunk. A scale above 1 draws past
    // the edges and keeps only the enlarged centre.
    canvas.drawRect(
        RectF(
            (validActualWidth - validInnerWidth) / 2,
            (validActualHeight - validInnerHeight) / 2,
            validInnerWidth + (validActualWidth - validInnerWidth) / 2,
            validInnerHeight + (validActualHeight - validInnerHeight) / 2
        ),
        paint
    )
    return bitmap
  }
}
