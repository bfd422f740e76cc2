package com.privenix.teacher.task.page.home.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class NoSwipeableViewPager @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet?
) : ViewPager(context, attrs) {
  /**
   * Never intercepts or handles touches, so a horizontal drag cannot change pages, also where no
   * child takes it, and children still receive their own touch events.
   */
  override fun onInterceptTouchEvent(ev: MotionEvent?) = false

  override fun onTouchEvent(ev: MotionEvent?) = false
}
