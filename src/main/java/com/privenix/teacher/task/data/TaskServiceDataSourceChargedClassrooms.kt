package com.privenix.teacher.task.data

import com.privenix._teacher.WhichAppFacade
import com.privenix.teacher.domain.ChargedClassroom
import com.privenix.teacher.domain.ClassroomFilter
import com.privenix.teacher.net.ApiException

import hx.infrastructure.collection.DataResult

/**
 * Picks the endpoint by app flavor, checked in this order; a build matching none of the four
 * throws before any request is made.
 */
internal suspend fun TaskServiceDataSource.getChargedClassroomsResult(token: String) =
    when {
        WhichAppFacade.isOriginApp() -> service.getMyChargedClassroomsAsync(token)
        WhichAppFacade.isReviewerApp() -> service.reviewerGetMyChargedClassroomsAsync(token)
        WhichAppFacade.isReviewerGoApp() -> service.reviewerGetMyChargedClassroomsGoAsync(token)
        WhichAppFacade.isSpeakerApp() -> service.speakerGetMyChargedClassroomsAsync(token)
        else -> throw Exception("oops")
    }.await().let {
        when (it.code) {
            20000 -> {
                // Each returned classroom becomes a ChargedClassroom keyed by its gid, with the
                // last field always null here.
                DataResult.Success(it.classroom.map {
                    ChargedClassroom(it.count, ClassroomFilter(it.gid), it.title, null)
                })
            }
            else -> DataResult.Failure(ApiException(it.code, "请求班级失败"))
        }
    }
