package com.privenix.teacher.task.data

import com.google.gson.JsonArray
import com.privenix.teacher.base.BaseRepository
import com.privenix.teacher.domain.CanvasPolygon
import com.privenix.teacher.domain.ChargedClassroom
import com.privenix.teacher.domain.ListTask
import com.privenix.teacher.domain.TaskDetails
import hx.infrastructure.collection.ActionResult
import hx.infrastructure.collection.DataResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TaskServiceDataSource(private val service: TaskService,
) : BaseRepository() {

    suspend fun getTasks(classId: String,
                         isDone: Boolean,
                         page: Int,
                         pageSize: Int,
                         status: Int?,
                         startTime: Long?,
                         endTime: Long): DataResult<Pair<Int, List<ListTask>>> =
        try {
            // The blocking call and the mapping both run on the IO dispatcher, so callers on the
            // main thread are not blocked.
            withContext(Dispatchers.IO) {
                val response = service.getTasks(
                    classId,
                    isDone,
                    page,
                    pageSize,
                    status,
                    startTime,
                    endTime
                ).res()
                val list = ArrayList<ListTask>()
                // One userId from the response envelope is copied onto every item, unlike the
                // legacy call, which reads it per item.
                val userId = response.userInfo.userId
                for (it in response.data) list += ListTask(
                    it.simpleTaskInfo.taskId,
                    it.simpleTaskInfo.endTime,
                    it.simpleTaskInfo.status,
                    it.simpleTaskInfo.images,
                    it.simpleTaskInfo.title,
                    it.simpleTaskInfo.answer,
                    it.simpleTaskInfo.hasLike,
                    it.simpleTaskInfo.likeCount,
                    it.simpleTaskInfo.viewCount,
                    it.simpleTaskInfo.commentCount,
                    it.simpleTaskInfo.isTop,
                    it.simpleTaskInfo.isExcellent,
                    it.simpleTaskInfo.chapterName,
                    it.studentOfTheClass.studentName,
                    it.simpleTaskInfo.source,
                    userId,
                    emptyList()
                )
                // The pair is the server's total count and this page's items. The total can exceed
                // the list size when more pages exist.
                DataResult.Success(response.total to list.toList())
            }
        } catch (e: Throwable) {
            // Catching Throwable turns every error into a Failure value, including errors from
            // res() and from missing fields while mapping. Callers never see a thrown exception.
            DataResult.Failure(e)
        }

    suspend fun getUnevaluatedTaskCount(classId: String,
                                        page: Int,
                                        pageSize: Int,
                                        status: Int?,
                                        startTime: Long?): DataResult<Int> =
        try {
            withContext(Dispatchers.IO) {
                val response = service.getUnevaluatedTaskCount(
                    classId, page, pageSize, status, startTime
                ).res()

                // Only the count is used; the page, pageSize and status arguments are passed
                // through to the service unchanged.
                DataResult.Success(response.data.notJudgedTaskCount)
            }
        } catch (e: Throwable) {
            DataResult.Failure(e)
        }

    suspend fun getChargedClassrooms(userId: String): DataResult<List<ChargedClassroom>> =
        try {
            withContext(Dispatchers.IO) {
                val response = service.getChargedClassrooms(userId).res()
                val list = arrayListOf<ChargedClassroom>()
                for (it in response.orgClass) list += ChargedClassroom(
                    it.classId,
                    it.className
                )
                // toList returns a read-only copy, so callers cannot add to the list that was
                // built here.
                DataResult.Success(list.toList())
            }
        } catch (e: Throwable) {
            DataResult.Failure(e)
        }

    suspend fun ignoreTask(taskId: String, classId: Long, remarks: String): ActionResult =
        try {
            withContext(Dispatchers.IO) {
                // The response body is not used; reaching this line without an exception is what
                // counts as success.
                service.ignoreTask(IgnoreTaskRequest(classId, taskId, remarks)).res()
                ActionResult.Success
            }
        } catch (e: Throwable) {
            ActionResult.Failure(e)
        }

    suspend fun getTasksLegacy(classId: String,
                               isDone: Boolean,
                               page: Int,
                               pageSize: Int,
                               status: Int?,
                               startTime: Long?,
                               sort: Int,
                               endTime: Long): DataResult<Pair<Int, List<ListTask>>> =
        try {
            withContext(Dispatchers.IO) {
                val response = service.getTasksLegacy(
                    classId,
                    isDone,
                    page,
                    pageSize,
                    status,
                    startTime,
                    sort,
                    endTime
                ).res()
                val list = arrayListOf<ListTask>()
                for (it in response.data) list += ListTask(
                    it.taskId,
                    it.gmtCreate,
                    it.status,
                    it.images,
                    it.title,
                    it.answer,
                    it.hasLike,
                    it.likeCount,
                    it.browseTimes,
                    it.commentTimes,
                    it.summary.isTop,
                    it.summary.isExcellent,
                    it.summary.venueName,
                    "",
                    it.taskSource,
                    it.userInfo.userId,
                    it.tags
                )
                DataResult.Success(response.total to list.toList())
            }
        } catch (e: Throwable) {
            DataResult.Failure(e)
        }

    suspend fun skipTask(taskId: String, classId: Long): ActionResult = try {
        withContext(Dispatchers.IO) {
            // As with ignoreTask, success only means res() returned without throwing.
            service.skipTask(SkipTaskRequest(taskId, classId)).res()
            ActionResult.Success
        }
    } catch (e: Throwable) {
        ActionResult.Failure(e)
    }

    suspend fun getTaskDetails(taskId: String, classId: Long): DataResult<TaskDetails> = try {
        withContext(Dispatchers.IO) {
            val response = service.getTaskDetails(classId, taskId).res()
            val stem: String
            var version: String
            // A questionId of "-1" takes the stem from taskInfo and leaves the version empty. Any
            // other id reads questionInfo and groupInfo, so those must be present in the response.
            when (response.taskInfo.questionId) {
                "-1" -> {
                    stem = response.taskInfo.stem
                    version = ""
                }
                else -> {
                    stem = response.questionInfo.stem
                    // The version string here is the URL built from the question and group ids,
                    // not the group's versionId.
                    version = SvgToImg.svgToImgUrl(
                        AppContext.context,
                        response.questionInfo.qid,
                        response.groupInfo.groupId,
                        "TEACHER_APP"
                    )
                }
            }
            DataResult.Success(
                TaskDetails(
                    TaskInfo(
                        response.taskInfo.taskId,
                        response.taskInfo.userId,
                        response.taskInfo.classId,
                        response.taskInfo.gmtCreate,
                        version,
                        stem,
                        response.taskInfo.canvas,
                        response.taskInfo.canvasN,
                        response.taskInfo.drawInfo,
                        response.taskInfo.images,
                        response.taskInfo.status
                    ),
                    UserInfo(
                        response.userInfo.nickname,
                        response.userInfo.gender,
                        response.userInfo.headImageUrl,
                    ),
                    GroupInfo(
                        response.groupInfo.groupId,
                        response.groupInfo.versionId,
                        response.groupInfo.versionName,
                        response.groupInfo.courseId,
                        response.groupInfo.courseName
                    ),
                    (response.taskId != "0").let {
                        if (it) {
                            Pair(true, response.orgClassInfo.classId)
                        } else {
                            Pair(false, null)
                        }
                    },
                    response.orgName,
                    response.annotationList.map {
                        Annotation(
                            it.annoationId,
                            it.imageUrl,
                            it.gmtCreate,
                            it.isExcellent,
                            it.isTop,
                            it.params.remarks.extent,
                            it.params.remarks.catalog
                        )
                    },
                    response.judgeList.map {
                        Judge(
                            it.judgeId,
                            it.imageUrl,
                            it.gmtCreate,
                            it.isExcellent,
                            it.params.judgeUserId,
                            it.userName,
                        )
                    }
                )
            )
        }
    } catch (e: Throwable) {
        DataResult.Failure(e)
    }

    suspend fun reviewerGetTaskDetails(taskId: String,
                                       userId: Long,
                                       classId: Long,
                                       judgeUserId: Long)
            : DataResult<TaskDetails> = try {
        withContext(Dispatchers.IO) {
            val response =
                service.reviewerGetTaskDetails(userId, classId, taskId, judgeUserId).res()
            val stem: String
            var version: String
            when (response.taskInfo.questionId) {
                "-1" -> {
                    stem = response.taskInfo.stem
                    version = ""
                }
                else -> {
                    stem = response.questionInfo.stem
                    // This branch matches getTaskDetails; the two differ only in the request and
                    // in the GroupInfo names.
                    version = SvgToImg.svgToImgUrl(
                        AppContext.context,
                        response.questionInfo.qid,
                        response.groupInfo.groupId,
                        "TEACHER_APP"
                    )
                }
            }
            DataResult.Success(
                TaskDetails(
                    TaskInfo(
                        response.taskInfo.taskId,
                        response.taskInfo.userId,
                        response.taskInfo.classId,
                        response.taskInfo.gmtCreate,
                        version,
                        stem,
                        response.taskInfo.canvas,
                        response.taskInfo.canvasN,
                        response.taskInfo.drawInfo,
                        response.taskInfo.images,
                        response.taskInfo.status
                    ),
                    UserInfo(
                        response.userInfo.nickname,
                        response.userInfo.gender,
                        response.userInfo.headImageUrl,
                    ),
                    GroupInfo(
                        response.groupInfo.groupId,
                        response.groupInfo.versionId,
                        "",
                        response.groupInfo.courseId,
                        ""
                    ),
                    (response.taskId != "0").let {
                        if (it) {
                            Pair(true, response.orgClassInfo.classId)
                        } else {
                            Pair(false, null)
                        }
                    },
                    response.orgName,
                    response.annotationList.map {
                        Annotation(
                            it.annoationId,
                            it.imageUrl,
                            it.gmtCreate,
                            it.isExcellent,
                            it.isTop,
                            it.params.remarks.extent,
                            it.params.remarks.catalog
                        )
                    },
                    response.judgeList.map {
                        Judge(
                            it.judgeId,
                            it.imageUrl,
                            it.gmtCreate,
                            it.isExcellent,
                            it.params.judgeUserId,
                            it.userName,
                        )
                    }
                )
            )
        }
    } catch (e: Throwable) {
        DataResult.Failure(e)
    }

    suspend fun getNextTaskId(userId: String,
                              classId: Long,
                              page: Int,
                              pageSize: Int,
                              status: Int?,
                              startTime: Long?): DataResult<Long> =
        try {
            withContext(Dispatchers.IO) {
                val response =
                    service.getNextTaskId(userId, classId, page, pageSize, status, startTime)
                        .res()
                // Only the task id inside pageInfo is returned; the rest of the page data is
                // dropped.
                DataResult.Success(response.data.pageInfo.taskId)
            }
        } catch (e: Throwable) {
            DataResult.Failure(e)
        }

    // Picks the drawing format by which field is present: 3 = drawInfo JSON, 2 = canvasN lines, 1 = flat canvas list
    private fun parseCanvasPolygon(info: GetTaskDetailsResponse.TaskInfo): List<CanvasPolygon>? = when {
        // drawInfo is tested first, so when several fields are filled the JSON form wins over
        // canvasN, and canvasN wins over canvas.
        info.drawInfo is JsonArray -> 3
        info.canvasN != null -> 2
        info.canvas != null -> 1
        else -> 0
    }.let {
        when (it) {
            // The flat list is read as groups of four numbers per polygon, so "1,2,3,4,5,6,7,8"
            // gives two V1 values; a count that is not a multiple of four leaves a short last
            // group and indexing it throws.
            1 -> when {
                // An empty string gives an empty list here rather than going to split, which would
                // yield one empty piece that fails toFloat.
                info.canvas!!.isEmpty() -> emptyList()
                else -> info.canvas.split(",").chunked(4) { chunkedList ->
                    CanvasPolygon.V1(
                        chunkedList[0].toFloat(),
                        chunkedList[1].toFloat(),
                        chunkedList[2].toFloat(),
                        chunkedList[3].toFloat()
                    )
                }
            }
            // Kotlin's split with a String argument matches it literally, so records are separated
            // by a backslash followed by n, not by a newline character. Each record needs at least
            // five comma-separated fields: three floats, an Int and a Long.
            2 -> when {
                // An empty canvasN maps to an empty list for the same reason as the flat form:
                // splitting "" yields one blank record.
                info.canvasN!!.isEmpty() -> emptyList()
                else -> info.canvasN.split("\\n").map { s ->
                    val split = s.split(",")
                    CanvasPolygon.V2(
                        split[0].toFloat(),
                        split[1].toFloat(),
                        split[2].toFloat(),
                        split[3].toInt(),
                        split[4].toLong()
                    )
                }
            }
            // An empty drawInfo array returns an empty list without walking the nesting. Otherwise
            // each element must be an array of arrays of strings, or the asJsonArray and asString
            // calls throw.
            3 -> when {
                (info.drawInfo as JsonArray).size() == 0 -> emptyList()
                else -> info.drawInfo.iterator().asSequence().map { element ->
                    element.asJsonArray.iterator().asSequence().map { innerElement ->
                        innerElement.asJsonArray.iterator().asSequence().map { innerInnerElement ->
                            innerInnerElement.asString
                        }.toList()
                    }.toList().key()
                }.map { pointList -> pointList.value() }.toList()
            }
            // Returning null when no drawing field is present keeps "no data" distinct from "empty
            // drawing", which is an empty list.
            0 -> null
            else -> throw Exception("Unsupported data version.")
        }
    }
}
