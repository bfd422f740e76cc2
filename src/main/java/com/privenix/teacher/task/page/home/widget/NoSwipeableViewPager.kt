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
   * Never intercepts touches, so a horizontal drag cannot change pages and children still receive
   * their own touch events.
   */
  override fun onInterceptTouchEvent(ev: MotionEvent?) = false
}
