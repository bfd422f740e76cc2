/*
 * Binds one task row in a list of tasks to evaluate, or of evaluated tasks when viewEvaluated is
 * true. A null task blanks every field, hides the feedback marks and drops the images and click. A
 * non-null task fills names, class, submit info and ids, and loads the avatar and photo through
 * Glide. A click stores the task on the event bus and routes to "/task/details" with a Bundle that
 * mixes task fields and the filters read at click time.
 */
package com.privenix.teacher.task.page.home

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.privenix.teacher.app.EventBusViewModel
import com.privenix.teacher.domain.ClassroomFilter
import com.privenix.teacher.domain.DateFilter
import com.privenix.teacher.domain.ListTask
import com.privenix.teacher.domain.OrderFilter
import com.privenix.teacher.domain.UserTypeFilter
import com.privenix.teacher.router.RouterLite
import com.privenix.teacher.task.R
import hx.infrastructure.collection.Tuple4
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainTaskToEvaluateHolder(
    root: View,
    private val viewEvaluated: Boolean,
    private val getFilters: () -> Tuple4<OrderFilter, UserTypeFilter, DateFilter, ClassroomFilter>,
    private val eventBus: EventBusViewModel,
    private val router: RouterLite,
) : RecyclerView.ViewHolder(root) {
    /**
     * One formatter per holder is reused for every bind; it shows only month, day, hour and
     * minute.
     */
    private val dateFormat = SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA)

    @SuppressLint("SetTextI18n")
    fun bind(task: ListTask?) = itemView.apply {
        // The null case resets every field that the non-null case sets, so a recycled row shows
        // nothing from its previous task.
        if (task == null) {
            findViewById<TextView>(R.id.tvVip).background =
                ResourcesCompat.getDrawable(resources, R.drawable.bg_blue, null)!!
            findViewById<TextView>(R.id.tvVip).text = "体验"
            findViewById<TextView>(R.id.tvName).text = ""
            findViewById<TextView>(R.id.tvClassroom).text = ""
            findViewById<TextView>(R.id.tvTaskSubmitInfo).text = ""
            findViewById<TextView>(R.id.tvCourse).text = ""
            findViewById<TextView>(R.id.tvId).text = ""
            findViewById<ImageView>(R.id.imgEvaluated).isVisible = false
            findViewById<TextView>(R.id.tvEvaluated).isVisible = false
            unBind()
            setOnClickListener(null)
        } else {
            findViewById<TextView>(R.id.tvVip).background =
                ResourcesCompat.getDrawable(
                    resources,
                    if (task.isVip) R.drawable.bg_yellow else R.drawable.bg_blue,
                    null,
                )!!
            findViewById<TextView>(R.id.tvVip).text = if (task.isVip) "VIP" else "体验"
            // A userId of 0 shows the name alone; otherwise the id is shown offset by 100000, so
            // userId 42 shows "name (100042)".
            findViewById<TextView>(R.id.tvName).text = if (task.userId != 0L) {
                "${task.childName} (${task.userId + 100000})"
            } else {
                task.childName
            }

            findViewById<TextView>(R.id.tvClassroom).text = task.classroomTitle
            findViewById<TextView>(R.id.tvTaskSubmitInfo).text =
                "${dateFormat.format(Date(task.submitTime))}  |  第${task.submitTimes}次提交作业"
            findViewById<TextView>(R.id.tvCourse).text = "${task.courseName}：${task.lessonName}"
            // This field shows gid, the same id passed as "taskId" on click, not userId.
            findViewById<TextView>(R.id.tvId).text = task.gid.toString()

            Glide.with(findViewById<ImageView>(R.id.ivAvatar))
                .load(task.avatarUrl)
                .centerCrop()
                .into(findViewById<ImageView>(R.id.ivAvatar))

            Glide.with(findViewById<ImageView>(R.id.ivTask))
                .load(task.photoUrl)
                .fitCenter()
                .into(findViewById<ImageView>(R.id.ivTask))

            // The task is captured at bind time, while the filters are read on each click, so the
            // details page gets whatever filters are current then.
            setOnClickListener {
                // 标记需要跳转的任务
                eventBus.setPendingChangeTask(task)
                // 取得当前的过滤条件
                val filter = getFilters()
                router.route("/task/details", Bundle().apply {
                    putBoolean("evaluated", viewEvaluated)
                    putLong("taskId", task.gid)
                    // v1 to v4 follow the Tuple4 order of getFilters: order, user type, date and
                    // classroom.
                    putInt("taskOrder", filter.v1.value)
                    putInt("isVip", filter.v2.toNonNullInt())
                    putInt("isToday", filter.v3.value)
                    putLong("classroomId", filter.v4.toNonNullLong())
                    putLong("audioTime", task.audioLength)
                    putString("audioUrl", task.audioUrl)
                    putLong("evaluationTime", task.submitTime)
                    // A value in _changed, when present, takes precedence over the task's own
                    // recommended flag.
                    putBoolean("recommend", task._changed?.recommended ?: task.recommended)
                    putLong("userId", task.userId)
                    putLong("courseId", task.courseId)
                    putLong("homeworkId", task.homeworkId)
                })
            }

            // Set both ways, so a recycled row shows the mark only when this task has feedback.
            findViewById<ImageView>(R.id.imgEvaluated).isVisible = task.hasFeedback
            findViewById<TextView>(R.id.tvEvaluated).isVisible = task.hasFeedback
        }
    }

    /**
     * Called from bind(null) and also usable on recycle. It releases both images and the listener
     * that captures the old task.
     */
    fun unBind() = itemView.apply {
        findViewById<ImageView>(R.id.ivAvatar).setImageDrawable(null)
        findViewById<ImageView>(R.id.ivTask).setImageDrawable(null)
        setOnClickListener(null)
    }
}
