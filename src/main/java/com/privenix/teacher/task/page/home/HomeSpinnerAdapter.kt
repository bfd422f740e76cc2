/*
 * Supplies spinner rows from a string array. The closed view loses its right padding, and in the
 * drop-down the row at selectedIdx is painted white on blue while the others are black on white.
 */
package com.privenix.teacher.task.page.home

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.privenix.teacher.task.R

open class HomeSpinnerAdapter(context: Context, arrText: Array<String>) : ArrayAdapter<String>(context, R.layout.item_spinner_text, arrText) {


    val arrText: Array<String> = arrText

    /**
     * The drop-down index to highlight. It is 0 by default and is not changed inside this class.
     */
    var selectedIdx: Int = 0


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        view.setPadding(view.paddingLeft, view.paddingTop, 0, view.paddingBottom)
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // This cast needs the row layout's root to be a TextView.
        val view = super.getDropDownView(position, convertView, parent) as TextView
        if (position == selectedIdx) {
            view.setTextColor(Color.WHITE)
            view.setBackgroundResource(R.drawable.bg_clickable_blue)
        } else {
            view.setBackgroundResource(R.drawable.bg_clickable_white)
            view.setTextColor(ResourcesCompat.getColor(context.resources, R.color.black, null))
        }
        return view
    }

}
