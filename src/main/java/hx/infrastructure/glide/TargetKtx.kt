/*
 * Builds Glide targets that pass a loaded drawable, together with the target's own view, to a
 * callback, and picks one for setting a view's background. viewTarget and viewTargetOmitPadding
 * create anonymous subclasses of DefaultCustomViewTarget and ViewTargetOmitPadding, and their
 * onResourceReady forwards the resource. The callback's second argument, named placeholder,
 * receives that loaded resource.
 */
package hx.infrastructure.glide

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button

import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition

import hx.infrastructure.android.graphics.clickFeedback
import hx.infrastructure.glide.target.DefaultCustomViewTarget
import hx.infrastructure.glide.target.ViewTargetOmitPadding

fun <T : View> T.viewTarget(
    onReady: (view: T, placeholder: Drawable) -> Unit
) = object : DefaultCustomViewTarget(this) {

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        onReady(this@viewTarget, resource)
    }
}

fun <T : View> T.viewTargetOmitPadding(
    onReady: (view: T, placeholder: Drawable) -> Unit
) = object : ViewTargetOmitPadding<T, Drawable>(this) {

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        onReady(this@viewTargetOmitPadding, resource)
    }
}

/**
 * Buttons get the padding-omitting target and a drawable wrapped by clickFeedback. Every other
 * view receives the loaded drawable as its background unchanged.
 */
@SuppressWarnings("WeakerAccess")
fun <T : View> T.backgroundTarget(): Target<Drawable> = when (this) {
    is Button -> viewTargetOmitPadding { view, placeholder ->
        view.background = placeholder.clickFeedback(context)
    }

    else -> viewTarget { view, placeholder ->
        view.background = placeholder
    }
}
