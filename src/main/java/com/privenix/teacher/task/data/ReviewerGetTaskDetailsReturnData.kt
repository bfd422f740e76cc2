package com.privenix.teacher.task.data

import com.privenix.teacher.domain.DisplayGift
import com.privenix.teacher.domain.EvaluationStatus
import com.privenix.teacher.domain.Grade
import com.privenix.teacher.domain.TaskDetails
import com.privenix.teacher.net.ApiException

import hx.infrastructure.collection.DataResult

/**
 * Any code other than 20000 becomes a Failure; on success the returned result always carries user
 * and task.
 */
internal suspend fun reviewerGetTaskDetailsReturnData(
    source: TaskServiceDataSource,
    key: String,
    userId: Long,
    courseId: Long,
    homeworkId: Long
): DataResult<TaskDetails> {
    val response = source.service.reviewerGetTaskDetailsAsync(key, userId, courseId, homeworkId).await()
    if (response.code != 20000) {
        return DataResult.Failure(ApiException(response.code, "请求详情失败"))
    }
    val t = response.taskInfo
    val p = source.parseCanvasPolygon(response.taskInfo)
    // Evaluation is present only when polygon parsing yields a value; teacher falls back to an
    // empty string.
    val evaluationLite = p?.run {
        TaskDetails.EvaluationLite(t.teacher.orEmpty(), t.gifts?.map { DisplayGift(it.giftUrl, it.startTime) }, t.gifInfo, p)
    }
    val user = response.user
    // Vip flag and classroom name come from the task, not the user.
    val u0 = TaskDetails.User(
        gid = user.gid,
        childName = user.childName,
        wechatName = user.wechatName,
        avatarUrl = user.avatarUrl,
        grade = Grade(user.grade),
        city = user.city,
        isVip = response.task.isVip,
        submissionTimes = user.submissionTimes,
        keepingDays = user.keepingDays,
        recommendTimes = user.recommendTimes,
        classroomName = response.task.classroomName,
        expireTime = response.expireTime,
        salesMan = response.salesMan
    )
    val rt = response.task
    val t1 = TaskDetails.Task(
        gid = rt.gid,
        photoUrl = rt.photoUrl,
        resizedPhotoUrl = rt.resizedPhotoUrl,
        feedback = rt.feedback,
        submitTime = rt.submitTime?.toLong() ?: 0,
        courseName = rt.courseName,
        lessonName = rt.lessonName,
        gifs = rt.gifs?.map { s -> s.split(',').let { TaskDetails.Task.Gif(it[0], it[1]) } },
        evaluationStatus = EvaluationStatus(rt.isEvaluated),
        classroomId = rt.classroomId,
        postscript = rt.postscript,
        homeworkId = rt.homeworkId
    )
    // The previous task is optional and maps field for field like the current task.
    val t2 = response.taskOld?.run {
        TaskDetails.Task(
            gid = gid,
            photoUrl = photoUrl,
            resizedPhotoUrl = resizedPhotoUrl,
            feedback = feedback,
            submitTime = submitTime?.toLong() ?: 0,
            courseName = courseName,
            lessonName = lessonName,
            gifs = gifs?.map { s -> s.split(',').let { TaskDetails.Task.Gif(it[0], it[1]) } },
            evaluationStatus = EvaluationStatus(isEvaluated),
            classroomId = classroomId,
            postscript = postscript,
            homeworkId = this.homeworkId
        )
    }
    return DataResult.Success(
        TaskDetails(
            user = u0,
            task = t1,
            lastTask = t2,
            evaluation = evaluationLite
        )
    )
}
