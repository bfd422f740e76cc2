package com.privenix.teacher.task.data

import com.privenix.teacher.domain.DisplayGift
import com.privenix.teacher.domain.EvaluationStatus
import com.privenix.teacher.domain.Grade
import com.privenix.teacher.domain.TaskDetails
import com.privenix.teacher.net.ApiException

import hx.infrastructure.collection.DataResult

/**
 * Unlike the other lookups, details use one endpoint for every app flavor.
 */
internal suspend fun TaskServiceDataSource.getTaskDetailsResult(taskId: Long, token: String) =
    service.getTaskDetailsAsync(taskId, token).await().let {
        when (it.code) {
            20000 -> {
                // Parsed before building the result; when it yields null, the evaluation part is
                // left null.
                val canvasPolygon = parseCanvasPolygon(it.taskInfo)
                DataResult.Success(TaskDetails(
                    TaskDetails.User(
                        it.user.gid, it.user.childName, it.user.wechatName, it.user.avatarUrl,
                        it.task.isVip, it.user.city, Grade(it.user.grade), it.task.classroomName,
                        it.user.keepingDays, it.user.submissionTimes, it.user.recommendTimes,
                        it.expireTime, it.salesMan
                    ),
                    TaskDetails.Task(
                        it.task.gid, it.task.photoUrl, it.task.resizedPhotoUrl,
                        it.task.feedback, it.task.submitTime?.toLong() ?: 0L, it.task.courseName,
                        it.task.lessonName, it.task.gifs?.map {
                            // Each gif entry is expected as two comma-separated parts, such as
                            // "a,b" giving Gif("a", "b"); an entry without a comma throws
                            // IndexOutOfBoundsException.
                            it.split(",").let {
                                TaskDetails.Task.Gif(it[0], it[1])
                            }
                        }, EvaluationStatus(it.task.isEvaluated), it.task.classroomId,
                        it.task.postscript, 0L
                    ),
                    it.taskOld?.let {
                        TaskDetails.Task(
                            it.gid, it.photoUrl, it.resizedPhotoUrl,
                            it.feedback, it.submitTime?.toLong() ?: 0L, it.courseName,
                            it.lessonName, it.gifs?.map {
                                it.split(",").let {
                                    TaskDetails.Task.Gif(it[0], it[1])
                                }
                            }, EvaluationStatus(it.isEvaluated), it.classroomId, it.postscript, 0L
                        )
                    },
                    canvasPolygon?.let { polygon ->
                        TaskDetails.EvaluationLite(
                            it.taskInfo.teacher ?: "",
                            it.taskInfo.gifts?.map {DisplayGift(it.giftUrl, it.startTime)},
                            it.taskInfo.gifInfo, polygon)
                    }
                ))
            }
            else -> DataResult.Failure(ApiException(it.code, "请求详情失败"))
        }
    }
