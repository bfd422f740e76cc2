/*
 * Loads an image URL into the imgTask view with Glide, fitting it to the view and caching the
 * fetched source data on disk. On success it reports the image's intrinsic width and height to the
 * view model and to the canvas view before it shows the drawable, so that drawing follows the
 * picture's own size. On failure it reveals the reload button, and a tap on it hides the button
 * again and repeats the same load.
 */
package com.privenix.teacher.eval.page.eval

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.transition.Transition
import com.privenix.teacher.eval.R
import com.privenix.teacher.eval.page.eval.widget.CanvasView
import com.privenix.teacher.widget.FixRadioImageView
import hx.infrastructure.glide.target.DefaultCustomViewTarget

internal class LoadContentImage(private val fragment: EvaluationFragment) : (String) -> Unit {
    override fun invoke(url: String) {

        Glide.with(fragment.requireView().findViewById<FixRadioImageView>(R.id.imgTask))
            .load(url)
            .apply(RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.DATA))
            .into(object : DefaultCustomViewTarget(fragment.requireView().findViewById<FixRadioImageView>(R.id.imgTask)) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    fragment.viewModel.setContentSize(resource.intrinsicWidth, resource.intrinsicHeight)
                    fragment.requireView().findViewById<CanvasView>(R.id.canvasView).setDrawableSize(resource.intrinsicWidth, resource.intrinsicHeight)
                    fragment.requireView().findViewById<FixRadioImageView>(R.id.imgTask).setImageDrawable(resource)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    fragment.requireView().findViewById<TextView>(R.id.tvReload).visibility = View.VISIBLE

                    // Tapping reload hides the button and retries the load
                    fragment.requireView().findViewById<TextView>(R.id.tvReload).setOnClickListener {
                        // Clearing the listener stops this button from retrying again until a
                        // later failure sets a new listener.
                        fragment.requireView().findViewById<TextView>(R.id.tvReload).setOnClickListener(null)
                        fragment.requireView().findViewById<TextView>(R.id.tvReload).visibility = View.GONE

                        // Each retry is a new Glide request for the same URL, and it goes through
                        // these same success and failure callbacks.
                        invoke(url)
                    }
                }
            })
    }
}
