/*
 * Asks for a whole-task score on a tick seek bar plus a clear or unclear words choice, then passes
 * both to a callback on confirm. It can only be created through showWithNext, which stores the
 * callback before show runs onCreate. The seek bar listener keeps value in step with the thumb.
 * The two word buttons set isWordsClear and repaint both buttons through setupBtnWordsStyle.
 * Confirm dismisses the dialog and then invokes the callback with the current value and flag.
 */
package com.privenix.teacher.eval.page.eval

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.widget.Button
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.res.ResourcesCompat
import com.privenix.teacher.domain.WholeTaskScore
import com.privenix.teacher.eval.R
import com.warkiz.tickseekbar.OnSeekChangeListener
import com.warkiz.tickseekbar.SeekParams
import com.warkiz.tickseekbar.TickSeekBar
import hx.infrastructure.android.graphics.roundColorDrawable
import timber.log.Timber

class WholeTaskScoreDialog private constructor(context: Context): AppCompatDialog(context) {

  private var doNext: ((WholeTaskScore, Boolean) -> Unit)? = null
  /**
   * Starts at -1 and stays there if the user confirms without touching the seek bar, so the
   * callback can receive WholeTaskScore(-1).
   */
  private var value: WholeTaskScore = WholeTaskScore(-1)
  /**
   * Defaults to clear, so the clear button is highlighted when the dialog opens.
   */
  private var isWordsClear = true

  companion object {
    /**
     * The constructor is private, so this is the only entry point; doNext is assigned inside apply
     * before show is called.
     */
    fun showWithNext(context: Context, next: (WholeTaskScore, Boolean) -> Unit) {
      WholeTaskScoreDialog(context).apply {
        doNext = next
      }.show()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    window!!.setBackgroundDrawableResource(R.drawable.bg_white_round_16)
    setContentView(R.layout.dialog_whole_task_score)

    findViewById<TickSeekBar>(R.id.tickSeekBar)!!.let { bar ->
      bar.customTickTexts(WholeTaskScore.SCORE_TEXTS)
      bar.setOnSeekChangeListener(object : OnSeekChangeListener {
        override fun onSeeking(seekParams: SeekParams?) {
          Timber.d("Whole Score Value: $value -> ${seekParams!!.progress}")
          // Each seeking event overwrites value with the bar's current progress; seekParams is
          // force-unwrapped.
          value = WholeTaskScore(seekParams.progress)
        }

        override fun onStartTrackingTouch(seekBar: TickSeekBar?) {
          // The thumb drawable is replaced each time a touch begins.
          bar.setThumbDrawable(bar.context.resources.getDrawable(
            R.drawable.bg_whole_score_thumb,
            null
          ))
          // If the thumb already sits at 3 when touched, value becomes 3 here. A tap without
          // moving then records 3 instead of leaving -1. At other positions value is only set in
          // onSeeking.
          if (bar.progress == 3) {
            value = WholeTaskScore(3)
          }
          Timber.d("Whole Score Value: $value")
        }

        override fun onStopTrackingTouch(seekBar: TickSeekBar?) {
        }

      })
    }

    // dismiss is called before the callback, which then gets the last value and word-clarity flag.
    findViewById<Button>(R.id.btnConfirm)!!.setOnClickListener {
      dismiss()
      doNext?.invoke(value, isWordsClear)
    }

    // Paints the initial button state from isWordsClear before any click has happened.
    setupBtnWordsStyle()
    findViewById<Button>(R.id.btnWordsClear)!!.setOnClickListener {
      isWordsClear = true
      setupBtnWordsStyle()
    }
    findViewById<Button>(R.id.btnWordsUnclear)!!.setOnClickListener {
      isWordsClear = false
      setupBtnWordsStyle()
    }
  }

  /**
   * The selected button is painted blue for clear or red for unclear, and the other one gray. Each
   * uses a 4dp corner radius converted to pixels. This needs setContentView to have run, since the
   * finds are force-unwrapped.
   */
  private fun setupBtnWordsStyle() {
    if (isWordsClear) {
      findViewById<Button>(R.id.btnWordsClear)!!.apply {
        background = roundColorDrawable(
          ResourcesCompat.getColor(this@WholeTaskScoreDialog.context.resources, R.color.blue, null),
          TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            4f,
            this@WholeTaskScoreDialog.context.resources.displayMetrics
          )
        )
      }
      findViewById<Button>(R.id.btnWordsUnclear)!!.apply {
        background = roundColorDrawable(
          ResourcesCompat.getColor(this@WholeTaskScoreDialog.context.resources, R.color.gray, null),
          TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            4f,
            this@WholeTaskScoreDialog.context.resources.displayMetrics
          )
        )
      }
    } else {
      findViewById<Button>(R.id.btnWordsClear)!!.apply {
        background = roundColorDrawable(
          ResourcesCompat.getColor(this@WholeTaskScoreDialog.context.resources, R.color.gray, null),
          TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            4f,
            this@WholeTaskScoreDialog.context.resources.displayMetrics
          )
        )
      }
      findViewById<Button>(R.id.btnWordsUnclear)!!.apply {
        background = roundColorDrawable(
          ResourcesCompat.getColor(this@WholeTaskScoreDialog.context.resources, R.color.red, null),
          TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            4f,
            this@WholeTaskScoreDialog.context.resources.displayMetrics
          )
        )
      }
    }
  }

}
