/*
 * Opens the filter popup below the filter button, seeded with the view model's current VIP and
 * today flags. When the popup calls back, the listener stores both chosen values and reloads the
 * listings.
 */
package com.privenix.teacher.task.page.home

import android.view.View
import android.widget.Button
import com.privenix.teacher.task.R
import com.privenix.teacher.task.page.home.widget.FilterPopupWindow

internal class FilterClickListener(private val fragment: HomeFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Needs an attached context and view and non-null flag values, or the !! calls throw.
        FilterPopupWindow(fragment.context!!,
                fragment.viewModel.liveIsVip.value!!,
                fragment.viewModel.liveIsToday.value!!,
                fragment.view!!.findViewById(R.id.modal),
                { userType, date ->
                    fragment.viewModel.isVip = userType
                    fragment.viewModel.isToday = date
                    fragment.viewModel.refreshListings()
                }
        ).run {
            val btnFilter = fragment.view!!.findViewById<Button>(R.id.btnFilter)
            showAsDropDown(btnFilter)
        }
    }
}
