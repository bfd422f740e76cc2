/*
 * Feeds a list of StatisticRow into RecyclerView rows inflated from item_statistic. The list is
 * held as passed in, and StatisticRowHolder.bind fills each row.
 */
package com.privenix.teacher.user.page.statistic

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.privenix.teacher.domain.StatisticRow
import com.privenix.teacher.user.R

class StatisticAdapter(
    private val data: List<StatisticRow>
) : RecyclerView.Adapter<StatisticRowHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatisticRowHolder {
        // Passing false for attach lets RecyclerView add the view itself.
        return StatisticRowHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_statistic, parent, false))
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: StatisticRowHolder, position: Int) {
        holder.bind(data[position])
    }

}
