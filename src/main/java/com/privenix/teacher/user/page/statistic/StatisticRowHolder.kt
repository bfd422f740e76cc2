package com.privenix.teacher.user.page.statistic

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privenix.teacher.domain.StatisticRow
import com.privenix.teacher.user.R
import java.util.Locale

/**
 * One month of R.layout.item_statistic: the month, the count, and the total and average times,
 * which arrive in ms and are shown in minutes (ms / 60000).
 */
class StatisticRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val tvMonth: TextView = itemView.findViewById(R.id.tvMonth)
    private val tvCount: TextView = itemView.findViewById(R.id.tvCount)
    private val tvSumMinutes: TextView = itemView.findViewById(R.id.tvSumMinutes)
    private val tvAvgMinutes: TextView = itemView.findViewById(R.id.tvAvgMinutes)

    fun bind(row: StatisticRow) {
        tvMonth.text = row.month
        tvCount.text = "${row.count}"
        // The divisor is a double, so the minutes keep their fraction: 90000 ms shows as "1.5".
        // The default locale may use a comma as the decimal mark.
        tvSumMinutes.text = String.format(Locale.getDefault(), "%.1f", row.sumMills / 60000.0)
        tvAvgMinutes.text = String.format(Locale.getDefault(), "%.1f", row.avgMills / 60000)
    }
}
