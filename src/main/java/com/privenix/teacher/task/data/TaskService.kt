package com.privenix.teacher.task.data

import com.privenix.teacher.net.GeneralResponse

import kotlinx.coroutines.Deferred

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 作业相关网络服务
 *
 * Filters go out as query values: order 1 is newest first, is_today 1 keeps today only, is_vip 1 or
 * 0 keeps VIP or trial pupils, and a null is_vip or classroom_id is left out, meaning all. The
 * reviewer, reviewer-go and speaker variants take the same values on their own paths.
 */
interface TaskService {

    /** 我负责的班级 */
    @GET("review/task/classrooms")
    fun getMyChargedClassroomsAsync(@Query("key") token: String): Deferred<GetMyChargedClassroomsResponse>

    /** 我负责的班级（审核版） */
    @GET("review/reviewer/task/classrooms")
    fun reviewerGetMyChargedClassroomsAsync(@Query("key") token: String): Deferred<GetMyChargedClassroomsResponse>

    /** 我负责的班级（审核 Go 版） */
    @GET("review/reviewer_go/task/classrooms")
    fun reviewerGetMyChargedClassroomsGoAsync(@Query("key") token: String): Deferred<GetMyChargedClassroomsResponse>

    /** 我负责的班级（讲师版） */
    @GET("review/speaker/task/classrooms")
    fun speakerGetMyChargedClassroomsAsync(@Query("key") token: String): Deferred<GetMyChargedClassroomsResponse>

    /** 已点评列表，从 lastTaskId 之后取一页，0 为第一页 */
    @GET("review/task/evaluated_list")
    fun getEvaluatedTasksAsync(
        @Query("order") isDescendingOrder: Int, @Query("is_today") isToday: Int,
        @Query("is_vip") isVip: Int?, @Query("classroom_id") classroomId: Long?,
        @Query("last_task_id") lastTaskId: Long, @Query("key") token: String
    ): Deferred<GetTasksResponse>

    /** 未点评列表，从 lastTaskId 之后取一页，0 为第一页 */
    @GET("review/task/unevaluated_list")
    fun getUnevaluatedTasksAsync(
        @Query("order") isDescendingOrder: Int, @Query("is_today") isToday: Int,
        @Query("is_vip") isVip: Int?, @Query("classroom_id") classroomId: Long?,
        @Query("last_task_id") lastTaskId: Long, @Query("key") token: String
    ): Deferred<GetUnevaluatedTasksResponse>

    /** 作业列表（审核 Go 版），evaluated 为 1 取已点评，0 取未点评 */
    @GET("review/reviewer_go/task/list")
    fun reviewerGoGetTasksAsync(
        @Query("evaluated") evaluated: Int, @Query("order") isDescendingOrder: Int,
        @Query("is_today") isToday: Int, @Query("is_vip") isVip: Int?,
        @Query("classroom_id") classroomId: Long?, @Query("last_task_id") lastTaskId: Long,
        @Query("key") token: String
    ): Deferred<GetTasksResponse>

    /** 已点评列表（旧版），从 lastGid 之后取一页 */
    @GET("review/reviewer/task/evaluated_list")
    fun reviewerGetEvaluatedTasksAsync(
        @Query("order") isDescendingOrder: Int, @Query("is_today") isToday: Int,
        @Query("is_vip") isVip: Int?, @Query("classroom_id") classroomId: Long?,
        @Query("last_gid") lastGid: Long, @Query("key") token: String
    ): Deferred<GetTasksResponse>

    /** 未点评列表（旧版），page 从 1 开始 */
    @GET("review/reviewer/task/unevaluated_list")
    fun reviewerGetUnevaluatedTasksAsync(
        @Query("order") isDescendingOrder: Int, @Query("is_today") isToday: Int,
        @Query("is_vip") isVip: Int?, @Query("classroom_id") classroomId: Long?,
        @Query("page") page: Int, @Query("key") token: String
    ): Deferred<GetTasksResponse>

    /** 未点评数量 */
    @GET("review/task/unevaluated_count")
    fun getUnevaluatedTaskCountAsync(
        @Query("order") isDescendingOrder: Int, @Query("is_today") isToday: Int,
        @Query("is_vip") isVip: Int?, @Query("classroom_id") classroomId: Long?,
        @Query("key") token: String
    ): Deferred<GetTaskCountResponse>

    /** 未点评数量（审核 Go 版） */
    @GET("review/reviewer/task/unevaluated_count")
    fun reviewerGetUnevaluatedTaskCountAsync(
        @Query("order") isDescendingOrder: Int, @Query("is_today") isToday: Int,
        @Query("is_vip") isVip: Int?, @Query("classroom_id") classroomId: Long?,
        @Query("key") token: String
    ): Deferred<GetTaskCountResponse>

    /** 下一个未点评作业的 ID，没有时为 0 */
    @GET("review/task/next")
    fun getNextTaskIdAsync(
        @Query("order") isDescendingOrder: Int, @Query("is_today") isToday: Int,
        @Query("is_vip") isVip: Int?, @Query("classroom_id") classroomId: Long?,
        @Query("gid") currentTaskId: Long, @Query("key") token: String
    ): Deferred<GetNextTaskIdResponse>

    /** 下一个未点评作业的 ID（审核版） */
    @GET("review/reviewer/task/next")
    fun reviewerGetNextTaskIdAsync(
        @Query("order") isDescendingOrder: Int, @Query("is_today") isToday: Int,
        @Query("is_vip") isVip: Int?, @Query("classroom_id") classroomId: Long?,
        @Query("gid") currentTaskId: Long, @Query("key") token: String
    ): Deferred<GetNextTaskIdResponse>

    /** 下一个未点评作业的 ID（审核 Go 版） */
    @GET("review/reviewer_go/task/next")
    fun reviewerGetNextTaskIdGoAsync(
        @Query("order") isDescendingOrder: Int, @Query("is_today") isToday: Int,
        @Query("is_vip") isVip: Int?, @Query("classroom_id") classroomId: Long?,
        @Query("gid") currentTaskId: Long, @Query("key") token: String
    ): Deferred<GetNextTaskIdResponse>

    /** 下一个未点评作业的 ID（讲师版） */
    @GET("review/speaker/task/next")
    fun speakerGetNextTaskIdAsync(
        @Query("order") isDescendingOrder: Int, @Query("is_today") isToday: Int,
        @Query("is_vip") isVip: Int?, @Query("classroom_id") classroomId: Long?,
        @Query("gid") currentTaskId: Long, @Query("key") token: String
    ): Deferred<GetNextTaskIdResponse>

    /** 作业详情，含上一次作业和已有的点评 */
    @GET("review/task/details")
    fun getTaskDetailsAsync(
        @Query("gid") taskId: Long, @Query("key") token: String
    ): Deferred<GetTaskDetailsResponse>

    /** 作业详情（审核 Go 版），按学生、课程和作业查找 */
    @GET("review/reviewer/task/details")
    fun reviewerGetTaskDetailsAsync(
        @Query("key") key: String, @Query("user_id") userId: Long,
        @Query("course_id") courseId: Long, @Query("homework_id") homeworkId: Long
    ): Deferred<GetTaskDetailsResponse>

    /** 跳过作业 */
    @POST("review/task/skip")
    fun skipTaskAsync(@Body request: SkipTaskRequest): Deferred<GeneralResponse>

    /** 忽略作业 */
    @POST("review/task/ignore")
    fun ignoreTaskAsync(@Body request: IgnoreTaskRequest): Deferred<GeneralResponse>

    /** 推荐上墙 */
    @POST("review/task/recommend")
    fun recommendTaskAsync(@Body request: RecommendTaskRequest): Deferred<GeneralResponse>
}
