/*
 * Writes the observed count into the title of the tab at index 2, in parentheses after a fixed
 * label.
 */
package com.privenix.teacher.task.page.home

import androidx.lifecycle.Observer
import com.google.android.material.tabs.TabLayout
import com.privenix.teacher.task.R
import hx.infrastructure.android.lifecycle.LiveObserveBlock

internal class EvaluatedCountObserver<T>(private val block: LiveObserveBlock,
                                         private val fragment: HomeFragment
) : Observer<T> {

    override fun onChanged(t: T) {
        // The fragment must have a view here, or view!! throws.
        val count = t as Int?
        val view = fragment.view!!
        val tabLayout = view.findViewById<TabLayout>(R.id.tabLayout)
        val tab = tabLayout.getTabAt(2)
        // A null count yields the bare label, and 5 yields the label plus "(5)".
        tab?.text = "已点评${if(count != null) "($count)" else "" }"
    }

}
