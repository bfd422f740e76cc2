/*
 * Shows a drop-down panel where the user picks a user-type filter and a today-only date filter,
 * then hands both back through onConfirm. The two choices live in the constructor's mutable
 * properties. The button and switch listeners change them, then call local helpers that repaint
 * the views from them. modalView fades in when the panel is shown as a drop-down, and fades out
 * then turns INVISIBLE on any dismissal.
 */
package com.privenix.teacher.task.page.home.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.res.ResourcesCompat
import com.privenix.teacher.domain.DateFilter
import com.privenix.teacher.domain.UserTypeFilter
import com.privenix.teacher.task.R

class FilterPopupWindow constructor(
  context: Context,
  private var isJustVip: UserTypeFilter,
  private var isJustToday: DateFilter,
  private val modalView: View,
  onConfirm: (UserTypeFilter, DateFilter) -> Unit
) : PopupWindow(
  LayoutInflater.from(context).inflate(R.layout.view_filter, null),
  ViewGroup.LayoutParams.MATCH_PARENT,
  ViewGroup.LayoutParams.WRAP_CONTENT,
  true
) {

  /**
   * modalView is made visible at alpha 0 first, so the 120 ms animation fades it in rather than it
   * appearing at once.
   */
  override fun showAsDropDown(anchor: View) {
    super.showAsDropDown(anchor)
    modalView.visibility = View.VISIBLE
    modalView.alpha = 0F
    modalView.animate().alpha(1f).setDuration(120).start()
  }

  init {
    isOutsideTouchable = true
    isFocusable = true
    // Runs on every dismissal, including outside touches and the dismiss() after confirm. The end
    // action hides modalView only once the fade-out finishes.
    setOnDismissListener {
      modalView.animate().alpha(0f).setDuration(120)
        .withEndAction { modalView.visibility = View.INVISIBLE }.start()
    }

    val vg = contentView

    // The selected button gets blue text and the other gray, while ALL clears both. Any value
    // other than ALL and JUST_VIP, such as the JUST_EXP set by btnExp, selects btnExp.
    fun updateVipUI() = when (isJustVip) {
      UserTypeFilter.ALL -> {
        vg.findViewById<Button>(R.id.btnExp).isSelected = false
        vg.findViewById<Button>(R.id.btnVip).isSelected = false
        vg.findViewById<Button>(R.id.btnExp).setTextColor(
          ResourcesCompat.getColor(
            vg.resources,
            R.color.gray,
            null
          )
        )
        vg.findViewById<Button>(R.id.btnVip).setTextColor(
          ResourcesCompat.getColor(
            vg.resources,
            R.color.gray,
            null
          )
        )
      }
      UserTypeFilter.JUST_VIP -> {
        vg.findViewById<Button>(R.id.btnExp).isSelected = false
        vg.findViewById<Button>(R.id.btnVip).isSelected = true
        vg.findViewById<Button>(R.id.btnExp).setTextColor(
          ResourcesCompat.getColor(
            vg.resources,
            R.color.gray,
            null
          )
        )
        vg.findViewById<Button>(R.id.btnVip).setTextColor(
          ResourcesCompat.getColor(
            vg.resources,
            R.color.blue,
            null
          )
        )
      }
      else -> {
        vg.findViewById<Button>(R.id.btnExp).isSelected = true
        vg.findViewById<Button>(R.id.btnVip).isSelected = false
        vg.findViewById<Button>(R.id.btnExp).setTextColor(
          ResourcesCompat.getColor(
            vg.resources,
            R.color.blue,
            null
          )
        )
        vg.findViewById<Button>(R.id.btnVip).setTextColor(
          ResourcesCompat.getColor(
            vg.resources,
            R.color.gray,
            null
          )
        )
      }
    }

    fun updateTodayUI() =
      when (isJustToday) {
        DateFilter.TODAY -> {
          vg.findViewById<SwitchCompat>(R.id.switchJustToday).isChecked = true
        }
        else -> {
          vg.findViewById<SwitchCompat>(R.id.switchJustToday).isChecked = false
        }
      }

    // The views are painted before the listeners are attached, so setting the switch here fires no
    // change callback.
    updateVipUI()
    updateTodayUI()
    // Pressing the active choice's button returns to ALL; otherwise it selects that button. For
    // example, JUST_VIP followed by a btnExp press gives JUST_EXP, so both buttons are never
    // selected together.
    vg.findViewById<Button>(R.id.btnExp).setOnClickListener {
      isJustVip = if (isJustVip == UserTypeFilter.JUST_EXP) UserTypeFilter.ALL
      else UserTypeFilter.JUST_EXP
      updateVipUI()
    }
    vg.findViewById<Button>(R.id.btnVip).setOnClickListener {
      isJustVip = if (isJustVip == UserTypeFilter.JUST_VIP) UserTypeFilter.ALL
      else UserTypeFilter.JUST_VIP
      updateVipUI()
    }

    vg.findViewById<SwitchCompat>(R.id.switchJustToday).setOnCheckedChangeListener { _, isChecked ->
      isJustToday = if (isChecked) DateFilter.TODAY else DateFilter.ALL
      updateTodayUI()
    }

    // Closing the panel any other way leaves onConfirm uncalled, so changes reach the caller only
    // through this button.
    vg.findViewById<Button>(R.id.btnConfirm).setOnClickListener {
      onConfirm(isJustVip, isJustToday)
      dismiss()
    }
  }
}
