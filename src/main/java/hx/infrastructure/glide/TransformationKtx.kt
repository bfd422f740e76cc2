/*
 * Adds Glide request-builder helpers that attach a bitmap transformation. borderedRoundedCorners
 * passes its three arguments to BorderedRoundedCornersTransformation through _transform.
 */
package hx.infrastructure.glide

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.request.RequestOptions

import hx.infrastructure.glide.transformation.BorderedRoundedCornersTransformation

fun RequestBuilder<Drawable>.borderedRoundedCorners(
    radius: Float,
    borderThickness: Float,
    borderColor: Int
) = _transform(BorderedRoundedCornersTransformation(radius, borderThickness, borderColor))

/**
 * Wraps the transformation in new RequestOptions and applies them to this builder, returning the
 * result for chaining.
 */
fun RequestBuilder<Drawable>._transform(transformation: Transformation<Bitmap>): RequestBuilder<Drawable> =
    apply(RequestOptions().transform(transformation))
