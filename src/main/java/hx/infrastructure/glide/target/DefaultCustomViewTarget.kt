/*
 * Gives CustomViewTarget empty callbacks, so subclasses override only what they need. As written,
 * clearing or a failed load does nothing to the view.
 */
package hx.infrastructure.glide.target

import android.graphics.drawable.Drawable
import android.view.View

import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition

open class DefaultCustomViewTarget(view: View) : CustomViewTarget<View, Drawable>(view) {

  override fun onResourceCleared(placeholder: Drawable?) {
  }

  override fun onLoadFailed(errorDrawable: Drawable?) {
  }

  override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
  }
}
