/*
 * Shows a fixed list of hint strings, one per row, where each row view inflated from item_hint is
 * itself a TextView. The list is supplied at construction and never replaced, so the item count is
 * its size. On bind, the text is set at once. Glide then loads a solid light colour drawable,
 * rounds all four corners by 12dp, and assigns the result as the row's background when it is
 * ready.
 */
package com.privenix.teacher.eval.page.eval

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.transition.Transition
import com.privenix.teacher.eval.R
import hx.infrastructure.glide.target.DefaultCustomViewTarget
import hx.infrastructure.glide.transformation.IndependentRoundedCornersTransformation

class HintAdapter(private val data: List<String>) : RecyclerView.Adapter<HintAdapter.ViewHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_hint, parent, false)

    return ViewHolder(view)
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    (holder.itemView as TextView).text = data[position]
    // One radius in pixels, used for all four corners; at density 3.0 it is 36 px.
    val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, holder.itemView.context.resources.displayMetrics)
    Glide.with(holder.itemView)
      .load(ColorDrawable(Color.parseColor("#F0F4FA")))
      .apply(RequestOptions().transform(IndependentRoundedCornersTransformation(radius, radius, radius, radius)))
      .into(object : DefaultCustomViewTarget(holder.itemView) {
        override fun onResourceReady(
          resource: Drawable, transition: Transition<in Drawable>?) {
          holder.itemView.background = resource
        }
      })
  }

  override fun getItemCount(): Int {
    return data.size
  }

  inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
