/*
 * Shows a list of Gif words as tappable rounded labels, with at most one row selected, tracked in
 * selectPos. A first tap paints its row blue and calls showGif. Tapping the selected row, or
 * switching to another row, first asks dismissGif, and the selection changes only if that returns
 * true. closeDemo clears the selection from outside without calling either callback.
 */
package com.privenix.teacher.eval.page.eval

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.privenix.teacher.domain.TaskDetails.Task.Gif
import com.privenix.teacher.eval.R
import hx.infrastructure.android.graphics.roundColorDrawable

/**
 * dismissGif's Boolean result decides whether a tap may clear or move the current selection.
 */
class DemoAdapter(private val showGif:(Gif)->Unit,
                  private val dismissGif:()->Boolean):RecyclerView.Adapter<DemoAdapter.DemoVH>() {

    companion object{

    }

    // -2 means no item is selected
    private var selectPos=-2

    /**
     * Assigning a new list rebinds every row.
     */
    var data:List<Gif> = emptyList()
        set(value){
            field=value
            this.notifyDataSetChanged()
        }

    /**
     * Does nothing when no row is selected; otherwise only the previously selected row is rebound,
     * so it repaints gray.
     */
    fun closeDemo(){
        if(selectPos!=-2){
            // The old index is saved because selectPos must already be cleared when the row is
            // rebound, since bind compares against it.
            val pivot=selectPos
            selectPos=-2
            this.notifyItemChanged(pivot)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DemoVH {
        val view=LayoutInflater.from(parent.context).inflate(R.layout.item_demonstration,parent,false)
        return DemoVH(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: DemoVH, position: Int) {
        holder.bind(data[position])
    }

    inner class DemoVH(view:View):RecyclerView.ViewHolder(view){

        fun bind(gif:Gif){
            // The inflated layout root must be a TextView, or this cast throws.
            val textView=itemView as TextView
            textView.text=gif.word
            val context=itemView.context
            // The background follows selectPos: blue if this row is selected, gray otherwise, with
            // 4dp corners converted to pixels.
            if(adapterPosition==selectPos){
                (itemView as TextView).background= R.color.blue.run {
                    ResourcesCompat.getColor(context.resources,this,null).roundColorDrawable(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,4f,context.resources.displayMetrics))
                }
            }else{
                (itemView as TextView).background= R.color.gray.run {
                    ResourcesCompat.getColor(context.resources,this,null).roundColorDrawable(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,4f,context.resources.displayMetrics))
                }
            }

            itemView.setOnClickListener {
                // The position is read when the click happens, not when the row was bound, because
                // rows may have moved since.
                val pos=adapterPosition
                if(pos==RecyclerView.NO_POSITION){
                    return@setOnClickListener
                }
                if(selectPos==-2) {
                    (itemView as TextView).background = R.color.blue.run {
                        ResourcesCompat.getColor(context.resources, this, null).roundColorDrawable(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,4f,context.resources.displayMetrics))
                    }
                    selectPos=pos
                    showGif(data[selectPos])
                }else if(pos==selectPos){
                    // For example, with row 2 selected and tapped again, it turns gray and
                    // selectPos becomes -2 only if dismissGif returns true.
                    if(this@DemoAdapter.dismissGif()) {
                        (itemView as TextView).background = R.color.gray.run {
                            ResourcesCompat.getColor(context.resources, this, null).roundColorDrawable(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,4f,context.resources.displayMetrics))
                        }
                        selectPos = -2
                    }
                }else{
                    // For example, with row 2 selected and row 5 tapped, if dismissGif returns
                    // true, row 5 turns blue, selectPos becomes 5, row 2 is rebound gray and
                    // showGif gets data[5].
                    if(this@DemoAdapter.dismissGif()) {
                        (itemView as TextView).background = R.color.blue.run {
                            ResourcesCompat.getColor(context.resources, this, null).roundColorDrawable(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,4f,context.resources.displayMetrics))
                        }
                        val pivot = selectPos
                        selectPos = pos
                        // This runs after selectPos is updated, so the old row's rebind paints it
                        // gray.
                        this@DemoAdapter.notifyItemChanged(pivot)
                        showGif(data[selectPos])
                    }
                }
            }
        }

    }
}
