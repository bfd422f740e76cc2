/*
 * Builds the pages of a view pager, each inflated from view_tab with a vertical RecyclerView that
 * gets the list adapter at the same index. The page count and which page has a title are chosen by
 * WhichAppFacade checks: three pages when isOriginApp() is true, two when either reviewer check is
 * true, none otherwise. Each page's root view is its key object, so isViewFromObject and
 * destroyItem work on that view directly.
 */
package com.privenix.teacher.task.page.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.privenix._teacher.WhichAppFacade
import com.privenix.teacher.task.R

class MainPagerAdapter(
    private val adapters: List<RecyclerView.Adapter<*>>,
) : PagerAdapter() {
    /**
     * The view is added to the container before it is returned, as PagerAdapter expects of
     * instantiateItem.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context).inflate(
            R.layout.view_tab, container, false
        )
        container.addView(view)
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(container.context)
        // The ranges match getCount, so every page gets an adapter; adapters must hold at least
        // three entries in the first case and two in the second, or indexing throws.
        if (WhichAppFacade.isOriginApp()) {
            when (position) {
                in 0..2 -> view.findViewById<RecyclerView>(R.id.recyclerView).adapter =
                    adapters[position]
            }
        } else if (WhichAppFacade.isReviewerApp() || WhichAppFacade.isReviewerGoApp()) {
            when (position) {
                in 0..1 -> view.findViewById<RecyclerView>(R.id.recyclerView).adapter =
                    adapters[position]
            }
        }
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    /**
     * Only the last page has a title (index 2 of 3, or index 1 of 2); the other pages return null.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        if (WhichAppFacade.isOriginApp()) {
            return when (position) {
                2 -> "已点评"
                else -> null
            }
        } else if (WhichAppFacade.isReviewerApp() || WhichAppFacade.isReviewerGoApp()) {
            return when (position) {
                1 -> "已点评"
                else -> null
            }
        }
        return null
    }

    override fun getCount(): Int {
        if (WhichAppFacade.isOriginApp()) {
            return 3
        } else if (WhichAppFacade.isReviewerApp() || WhichAppFacade.isReviewerGoApp()) {
            return 2
        }
        // When no check matches, the pager shows no pages at all.
        return 0
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }
}
