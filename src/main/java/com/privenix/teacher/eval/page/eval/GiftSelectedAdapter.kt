/*
 * RecyclerView adapter that shows gift images as rounded, translucent cards and reports taps
 * through clickGift. The list changes only when data is assigned. The setter compares the old and
 * new sizes to choose a narrow notify call instead of refreshing everything. Each holder loads its
 * image with Glide when bound and clears it when recycled, so a reused view neither shows nor
 * keeps loading the previous image.
 */
package com.privenix.teacher.eval.page.eval

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.Glide
import com.privenix.teacher.domain.DisplayGift
import com.privenix.teacher.eval.R
import hx.infrastructure.android.graphics.roundColorDrawable
import kotlinx.android.synthetic.main.item_gift.view.imgGift

class GiftSelectedAdapter(internal val clickGift: ((DisplayGift) -> Unit)?) :
        androidx.recyclerview.widget.RecyclerView.Adapter<GiftSelectedAdapter.GiftVH>() {

    var data: List<DisplayGift> = emptyList()
        set(value) {
            val newSize = value.size
            val oldSize = field.size
            // Any growth is announced as one insertion at position 0, whatever the size
            // difference.
            if (newSize > oldSize) {
                field = value
                notifyItemInserted(0)
            } else if (newSize < oldSize && (oldSize - newSize == 1)) {
                // 只少了一项时，找出被移除的位置
                if (newSize == 0) {
                    field = value
                    notifyItemRemoved(0)
                } else {
                    // The first index where the old and new lists differ is taken as the removed
                    // item: for old [a,b,c] and new [a,c], index 1 differs, so 1 is removed.
                    var i = 0
                    while (i < newSize) {
                        if (value[i] != field[i]) {
                            field = value
                            notifyItemRemoved(i)
                            break
                        }
                        i++
                    }
                    // No difference within the new list means the last old item was dropped: for
                    // old [a,b,c] and new [a,b], i ends at 2.
                    if (i == newSize) {
                        field = value
                        notifyItemRemoved(i)
                    }
                }
            } else {
                // Equal sizes, or a drop of two or more items, fall back to a full refresh.
                field = value
                notifyDataSetChanged()
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftVH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_gift, parent, false)
        return GiftVH(view)
    }

    override fun getItemCount(): Int {
        return this.data.size
    }

    override fun onBindViewHolder(holder: GiftVH, position: Int) {
        holder.bind(data[position])
    }

    override fun onViewRecycled(holder: GiftVH) {
        super.onViewRecycled(holder)
        holder.unbind()
    }

    inner class GiftVH(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        fun bind(gift: DisplayGift) {
            // A 16dp right margin, converted to pixels for the current screen density, spaces the
            // cards apart.
            val context = itemView.context
            (itemView.layoutParams as ViewGroup.MarginLayoutParams)
                    .setMargins(0, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt(), 0)
            itemView.background = roundColorDrawable(ResourcesCompat.getColor(context.resources, R.color.translucent_black, null), 4f)
            itemView.imgGift.apply {
                Glide.with(this).load(gift.giftUrl).fitCenter().into(this)
            }
            // Reads data at click time via adapterPosition, so a holder reused after changes
            // reports its current item; a row being removed or animated out has none.
            itemView.setOnClickListener {
                if (adapterPosition != androidx.recyclerview.widget.RecyclerView.NO_POSITION) {
                    this@GiftSelectedAdapter.clickGift?.invoke(data[adapterPosition])
                }
            }
        }

        /**
         * Called from onViewRecycled to cancel any pending Glide load on the image view and
         * release its image.
         */
        fun unbind() {
            Glide.with(itemView.imgGift).clear(itemView.imgGift)
        }
    }

}
