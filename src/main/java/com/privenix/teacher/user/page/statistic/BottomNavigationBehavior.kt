/*
 * Hides an attached bottom view on downward flings and brings it back on upward ones. Only
 * vertical nested scrolls are accepted, and each fling animates translationY.
 */
package com.privenix.teacher.user.page.statistic

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import kotlin.math.abs

class BottomNavigationBehavior<V : View>(
    context: Context,
    attrs: AttributeSet
) : CoordinatorLayout.Behavior<V>(context, attrs) {
    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        directTargetChild: View,
        target: View,
        nestedScrollAxes: Int,
        type: Int
    ): Boolean {
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL
    }

    override fun onNestedFling(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        velocityX: Float,
        velocityY: Float,
        consumed: Boolean
    ): Boolean {
        val marginLayoutParams: ViewGroup.MarginLayoutParams? = child.layoutParams as? ViewGroup.MarginLayoutParams
        // A positive velocity gives the height plus the top and bottom margins, which moves the
        // view fully below its place; any other velocity returns it to 0.
        val translateY: Float = if (velocityY > 0) child.height + (marginLayoutParams?.topMargin ?: 0) + (marginLayoutParams?.bottomMargin ?: 0).toFloat() else 0f
        // Distance divided by speed, in milliseconds; for example a height of 120, no margins,
        // translation 0 and velocity 2400 give 1000·120/2400 = 50 ms.
        val duration: Long = (abs(1000 * (translateY - child.translationY) / velocityY)).toLong()
        child.animate().translationY(translateY).setDuration(duration).start()
        // Returning false leaves the fling unconsumed, so the scrolling target still flings.
        return false
    }
}
