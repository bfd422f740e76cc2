/*
 * Shows gifts as image tiles in a RecyclerView and passes the tapped gift to the constructor
 * callback. The caller replaces the whole list through data. Each row is inflated from item_gift
 * and given a top margin and a rounded translucent background. Glide then loads the gift's url
 * into imgGift. The click handler reads data at the holder's adapter position when the tap
 * happens, so it uses whatever list is set at that moment.
 */
package com.privenix.teacher.eval.page.eval

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.privenix.teacher.domain.RealGift
import com.privenix.teacher.eval.R
import hx.infrastructure.android.graphics.roundColorDrawable

class GiftToSelectAdapter(private val clickGift: (RealGift) -> Unit) :
  RecyclerView.Adapter<GiftToSelectAdapter.GiftVH>() {

  /**
   * Assigning a new list calls notifyDataSetChanged, so every visible row is rebound. No
   * item-level diff is done.
   */
  var data: List<RealGift> = emptyList<RealGift>()
    set(value) {
      field = value
      notifyDataSetChanged()
    }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftVH {
    val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_gift, parent, false)
    return GiftVH(view)
  }

  override fun getItemCount(): Int {
    return data.size
  }

  override fun onBindViewHolder(holder: GiftVH, position: Int) {
    holder.bind(data[position])
  }

  inner class GiftVH(view: View): RecyclerView.ViewHolder(view) {

    fun bind(gift: RealGift) {
      itemView.apply {
        val context = context
        (layoutParams as ViewGroup.MarginLayoutParams).apply {
          // Converts 16dp to pixels for the current display density and truncates with toInt, e.g.
          // 32 px at density 2.0.
          val margin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            16f,
            context.resources.displayMetrics
          ).toInt()
          // Only the top margin is set, spacing rows apart. The cast above requires the parent to
          // give rows MarginLayoutParams, or bind throws.
          setMargins(0, margin, 0, 0)
        }
        background = roundColorDrawable(
          ResourcesCompat.getColor(context.resources, R.color.translucent_black, null),
          4f
        )

        findViewById<ImageView>(R.id.imgGift).apply {
          Glide.with(findViewById<ImageView>(R.id.imgGift))
            .load(gift.url)
            .fitCenter()
            .into(findViewById<ImageView>(R.id.imgGift))
        }

        // The gift is looked up at tap time from data and adapterPosition rather than captured in
        // bind, so it follows the holder's current position.
        setOnClickListener {
          clickGift(this@GiftToSelectAdapter.data[adapterPosition])
        }
      }
    }

  }


}
