/*
 * Turns classroom query results into UI on the home screen. A failure becomes one of three things:
 * a re-login dialog, nothing at all, or a short toast that ShowToastAction and PostToastRunnable
 * show on the main thread. A success fills the classroom spinner with titles and gids kept in the
 * same order. The dialog and spinner branches need HomeFragment to be attached with its view
 * created, because they use requireActivity() and view!!.
 */
package com.privenix.teacher.task.page.home

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import com.privenix.teacher.domain.ChargedClassroom
import com.privenix.teacher.domain.ClassroomFilter
import com.privenix.teacher.net.ApiException
import hx.infrastructure.R
import hx.infrastructure.collection.DataResult
import com.privenix.teacher.task.R as TaskR

/**
 * T is not constrained, so each value is cast at runtime to DataResult, and a value of any other
 * type throws ClassCastException.
 */
class ClassroomResultObserver<T>(private val fragment: HomeFragment) : Observer<T> {

    override fun onChanged(result: T) {
        val data = result as DataResult<*>
        when (data) {
            is DataResult.Failure -> {
                // 登录信息过期，要求重新登录
                if ((data.throwable as? ApiException)?.code == 40003) {
                    val dialog = AlertDialog.Builder(fragment.requireActivity())
                        .setTitle("登录信息已过期")
                        .setMessage("请重新登录，以更新登录信息。")
                        .setPositiveButton("好的") { _, _ -> fragment.viewModel.quit() }
                        .create()
                    dialog.show()

                    // The colours are applied after show(), because getButton is read from the
                    // shown dialog. The ?. calls skip buttons that are not set; only the positive
                    // one is set here.
                    val positiveColor =
                        ResourcesCompat.getColor(dialog.context.resources, R.color.alert_dialog_positive, null)
                    val otherColor = ResourcesCompat.getColor(dialog.context.resources, R.color.black3, null)
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(positiveColor)
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(otherColor)
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setTextColor(otherColor)
                    // Returning here means an expired login gets only the dialog and no toast.
                    return
                }

                // A failure whose message is exactly this text is dropped without a toast.
                if (data.throwable.message == "Job was cancelled") {
                    return
                }

                // A throwable with no message falls back to the fixed query-failure text.
                val msg = data.throwable.message ?: "查询班级信息失败"
                // The activity is preferred, with the fragment context as fallback. If both are
                // null, no toast is shown.
                val context: Context? = fragment.activity ?: fragment.context
                if (context != null) {
                    val toast = ShowToastAction(context, msg, false)
                    // On the main looper thread the toast runs at once. On any other thread it is
                    // posted to a Handler on that looper.
                    if (Thread.currentThread() === context.mainLooper.thread) {
                        toast.invoke()
                    } else {
                        Handler(context.mainLooper).post(PostToastRunnable(toast))
                    }
                }
            }
            is DataResult.Success -> {
                // The cast is unchecked, so the element type is trusted here and only checked when
                // items are read.
                data as DataResult.Success<List<ChargedClassroom>>
                val classrooms = data.data
                // The ids and titles come from the same list in the same order, so adapter
                // position i maps to classroom i's gid. A null title becomes an empty string.
                val itemIdChargedClassroom = classrooms.map { it.gid }
                val arrChargedClassroom = classrooms.map { it.title.orEmpty() }

                // 班级未变化时保留现有适配器
                with(fragment.view!!.findViewById<Spinner>(TaskR.id.spinnerClassroom)) {
                    // Titles are compared as sorted lists, so the same titles in a new order keep
                    // the current adapter. For example, ["B","A"] matches ["A","B"]. The cast
                    // assumes the existing adapter is a HomeSpinnerAdapter.
                    if (adapter != null &&
                        (fragment.view!!.findViewById<Spinner>(TaskR.id.spinnerClassroom).adapter
                                as HomeSpinnerAdapter).arrText.sorted() == arrChargedClassroom.sorted()
                    ) {
                        return
                    }
                }

                fragment.view!!.findViewById<Spinner>(TaskR.id.spinnerClassroom).adapter =
                    object : HomeSpinnerAdapter(
                        fragment.context!!,
                        arrChargedClassroom.toTypedArray()
                    ) {
                        // The spinner item id is the classroom gid at that position, converted
                        // with toNonNullLong.
                        override fun getItemId(position: Int): Long {
                            return itemIdChargedClassroom[position].toNonNullLong()
                        }
                    }
            }
        }
    }

}
