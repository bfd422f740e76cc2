/*
 * Backs the evaluation screen where a teacher records audio, draws on the child's work, marks word
 * demonstrations and attaches gifts, then previews the result or saves it. init must run first,
 * since submit and getReviewInfo read the task details it stores. During recording, markBegin,
 * markEnd and markEndIfNeed keep demonstrations as wall-clock intervals, and selectGift stamps
 * gifts with wall-clock times. At submit or preview, the transform helpers move those times and
 * the canvas draw times onto the timeline of the audio slices joined end to end. submit then
 * stores a SubmittingEval, queues its task id with the submitter and broadcasts a listing-changed
 * event.
 */
package com.privenix.teacher.eval.page.eval

import android.media.MediaMetadataRetriever
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.privenix.teacher.app.UnevaluatedTaskListingChangedEvent
import com.privenix.teacher.base.BaseViewModel
import com.privenix.teacher.component.IEvalSubmitter
import com.privenix.teacher.data.IUserRepository
import com.privenix.teacher.domain.CanvasPolygon
import com.privenix.teacher.domain.DisplayGift
import com.privenix.teacher.domain.RealGift
import com.privenix.teacher.domain.ReviewInfo
import com.privenix.teacher.domain.SubmittingEval
import com.privenix.teacher.domain.TaskDetails
import com.privenix.teacher.domain.UserInfo
import com.privenix.teacher.domain.UserTypeFilter
import com.privenix.teacher.domain.WholeTaskScore
import com.privenix.teacher.eval.data.EvalRepository
import com.privenix.teacher.eval.page.eval.component.encode.FastMp3Encoder
import hx.infrastructure.android.app.AppInfoProvider
import hx.infrastructure.android.lifecycle.LiveEventBus
import hx.infrastructure.collection.DataResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.koin.standalone.inject

class EvaluationViewModel : BaseViewModel() {

    private val userRepository by inject<IUserRepository>()
    private val repository by inject<EvalRepository>()
    private val submitter by inject<IEvalSubmitter>()
    private val appInfoProvider by inject<AppInfoProvider>()

    /**
     * Resolved on first use; the non-null assertion throws if the repository has no user at that
     * point, and token and uid inherit that.
     */
    private val user: UserInfo by lazy { userRepository.user!! }
    private val token: String by lazy { user.key }
    private val uid: Long by lazy { user.gid }

    // 内容原始宽高
    private var contentIntrinsicWidth = 0
    private var contentIntrinsicHeight = 0

    /**
     * Wall-clock start of the open demonstration, 0 meaning none is open; every demo check tests
     * it together with currentWord.
     */
    @Volatile
    private var demoBegin = 0L
    private var recommend = false

    private lateinit var taskDetails: TaskDetails

    private var useResizedPic = false // 是否是压缩的图片
    fun useResizedPicture() { useResizedPic = true }

    val liveTaskHints = MutableLiveData<List<String>>()

    /**
     * Closed demonstrations as word, begin and end in wall-clock milliseconds, in the order they
     * were closed.
     */
    private val demoBeginEndPairs = arrayListOf<Triple<String, Long, Long>>()
    @Volatile
    private var currentWord = ""

    /**
     * The unqualified user inside the with block resolves through the taskDetails receiver first.
     */
    fun init(taskDetails: TaskDetails) {
        with(taskDetails) {
            val curTaskSubmitTime = currentTask.submitTime
            val preTaskSubmitTime = previousTask?.submitTime ?: 0L
            val courseExpire = user.courseExpire
            liveTaskHints.value = arrayListOf<String>().apply {
                // Integer division truncates: an expiry 3.5 days away gives 3, and less than one
                // whole day left adds no hint.
                val daysToGo = (courseExpire - System.currentTimeMillis()) / DAY_MS
                if (daysToGo in 1..30) add(String.format("距课程结束仅剩%d天", daysToGo))
                if ((curTaskSubmitTime - preTaskSubmitTime) > WEEK_MS) add("该小朋友超过7天才提交作业")
            }
            this@EvaluationViewModel.taskDetails = this
        }
    }

    private val liveGiftsToSelect = VmLiveData<DataResult<List<RealGift>>>()
    fun getLiveGiftsToSelect(): LiveData<DataResult<List<RealGift>>> {
        // The catalogue is fetched only while nothing is stored yet; submit later casts this value
        // to a success result.
        if (liveGiftsToSelect.value == null) {
            launch {
                // 这里不关心网络请求失败的状况
                val response = repository.service.getGiftList(token)
                postValue(liveGiftsToSelect, response)
            }
        }
        return liveGiftsToSelect
    }
    val liveGiftsSelected = VmLiveData<List<DisplayGift>>()

    fun selectGift(gift: RealGift) {
        val now = System.currentTimeMillis()
        // New gifts go to the front, stamped with the current wall-clock time, which undoGift
        // matches and transformGiftData remaps.
        val giftSelected = listOf(DisplayGift(gift.url, now)) + (liveGiftsSelected.value ?: emptyList())
        setValue(liveGiftsSelected, giftSelected)
    }
    fun removeGift(gift: DisplayGift) {
        val currentGifts = liveGiftsSelected.value ?: emptyList()
        // remove drops only the first equal element, so one entry goes even if duplicates exist.
        val giftsNotRemoved = currentGifts.toMutableList().apply { remove(gift) }
        setValue(liveGiftsSelected, giftsNotRemoved)
    }
    /**
     * Also discards an open demonstration, so a later markBegin can start fresh.
     */
    fun clearGiftAndDemo() {
        setValue(liveGiftsSelected, emptyList())
        demoBeginEndPairs.clear()
        demoBegin = 0L
        currentWord = ""
    }

    suspend fun submit(
        canvasEntriesMetadata: List<String>, // 为了还原绘图路径
        realAudioDurations: List<Pair<Long, Long>>, // 为了还原音频时间轴
        recordPiecePaths: String,
        durationTotal: Long,
        wholeScore: WholeTaskScore,
        isWordsClear: Boolean
    ) {
        // Every five entries form one point; points are comma-joined and separated by a literal
        // backslash and n, not a newline, so ten entries give a,b,c,d,e\nf,g,h,i,j.
        val canvasServerData = transformCanvasData(canvasEntriesMetadata, realAudioDurations)
            .asSequence()
            .chunked(5)
            .map { it.joinToString(",") }
            .joinToString("\\n")
        // An open demonstration is closed at the current time for this submission only; the stored
        // list and demoBegin stay as they are.
        val demo = if (currentWord.isNotEmpty() && demoBegin != 0L) {
            demoBeginEndPairs + Triple(currentWord, demoBegin, System.currentTimeMillis())
        } else {
            demoBeginEndPairs
        }

        val demoServerData = transformDemoData(demo, realAudioDurations, durationTotal)

        val giftLocalData = liveGiftsSelected.value
        // If gifts were never set, giftInfo stays null; otherwise each remapped gift's type is
        // looked up by URL, which throws unless the catalogue holds a success result containing
        // every selected URL.
        val giftServerData = giftLocalData?.let {
            JSONArray().apply {
                transformGiftData(it, realAudioDurations, durationTotal)
                    .map { it.startTime to (liveGiftsToSelect.value as DataResult.Success<List<RealGift>>).data.find { gift -> gift.url == it.giftUrl }!!.type }
                    .forEach { (startTime, giftType) ->
                        val giftJO = JSONObject()
                        giftJO.put("startTime", startTime)
                        giftJO.put("giftType", giftType)
                        put(giftJO)
                    }
            }.toString()
        }

        with(taskDetails) {
            val record = SubmittingEval(
                taskId = currentTask.gid,
                teacherId = uid,
                recordPiecePaths = recordPiecePaths,
                canvasData = canvasServerData,
                demoData = demoServerData,
                recommended = recommend,
                isAdoptNewPhoto = useResizedPic,

                classroomId = currentTask.classroomId,
                userType = UserTypeFilter.Cont.fromBoolean(user.isVip),
                submitTime = currentTask.submitTime,
                photoUrl = currentTask.photoUrl ?: "",

                childName = (user.userName ?: ""),
                courseName = currentTask.courseName ?: "",
                lessonName = currentTask.lessonName ?: "",
                wholeScore = wholeScore.value,
                isWordsClear = isWordsClear,

                giftInfo = giftServerData
            )
            repository.insertEval(record)
        }
        submitter.enqueue(taskDetails.currentTask.gid)

        // 通知待评作业列表变化
        LiveEventBus.with(UnevaluatedTaskListingChangedEvent::class.java)
            .emitEvent(UnevaluatedTaskListingChangedEvent)
    }

    fun setContentSize(w: Int, h: Int) {
        contentIntrinsicWidth = w
        contentIntrinsicHeight = h
    }
    /**
     * Both sizes must be non-zero; setContentSize(0, h) counts as not initialised.
     */
    fun isContentInitialized() = (contentIntrinsicWidth != 0 && contentIntrinsicHeight != 0)

    /**
     * Opens a demonstration only when none is open and the word is non-empty; otherwise it throws
     * with the state and all closed intervals, so two calls without markEnd throw.
     */
    fun markBegin(word: String) {
        if (demoBegin == 0L && word.isNotEmpty()) {
            currentWord = word
            demoBegin = System.currentTimeMillis()
        } else {
            val current = System.currentTimeMillis()
            val extras = StringBuilder().also {
                demoBeginEndPairs.forEach { (t, u, v) ->
                    it.append("word: $t  ")
                    it.append("start: $u  ")
                    it.append("end: $v  \n")}
            }
            throw IllegalStateException("demoBegin: $demoBegin, currentWord: $currentWord, current: $current,\n extras: $extras")
        }
    }
    /**
     * Records the open demonstration as a half-open interval and resets the open state; throws if
     * nothing is open.
     */
    fun markEnd() {
        if (demoBegin != 0L && currentWord.isNotEmpty()) {
            val now = System.currentTimeMillis()
            demoBeginEndPairs.add(Triple(currentWord, demoBegin, now)) // 左闭右开
            demoBegin = 0L
            currentWord = ""
        } else {
            throw IllegalStateException("demoBegin: $demoBegin, currentWord: $currentWord")
        }
    }
    /**
     * Like markEnd but silent when nothing is open; then runs only after an interval was recorded.
     */
    fun markEndIfNeed(then: () -> Unit) {
        if (demoBegin != 0L && currentWord.isNotEmpty()) {
            val now = System.currentTimeMillis()
            demoBeginEndPairs.add(Triple(currentWord, demoBegin, now)) // 左闭右开
            demoBegin = 0L
            currentWord = ""
            then()
        }
    }

    /**
     * Removes gifts whose wall-clock start lies in the inclusive range, e.g. (1000, 2000) removes
     * gifts stamped 1000 and 2000.
     */
    fun undoGift(duration: Pair<Long, Long>) {
        val current = liveGiftsSelected.value ?: return
        val toRemove = current.toMutableList()
        val gifts = toRemove.iterator()
        while (gifts.hasNext()) {
            val next = gifts.next()
            if (next.startTime in duration.first..duration.second)
                gifts.remove()
        }
        setValue(liveGiftsSelected, toRemove)
    }
    fun setIsRecommended(recommended: Boolean) { this@EvaluationViewModel.recommend = recommended }

    /**
     * @param audioDurations left-closed-right-open range
     * @param demoBegin demo section start, could be the last one
     */
    fun isDemoBtnOptTooRapid(
        audioDurations: List<Pair<Long, Long>>,
        demoBegin: Long,
        withAudioOnly: Boolean
    ): Boolean {

        val resumeTime = System.currentTimeMillis()

        var duration = 0L
        // The field, not the parameter, is used here; the parameter is read only in the non-audio
        // case below. A field of 0 makes the early check pass.
        var begin = this@EvaluationViewModel.demoBegin
        if (resumeTime - begin < MIN_DEMO_MS) return true
        var next = false
        // Counts recorded audio after begin: the first slice reaching past begin contributes from
        // the later of begin and its start to its end, each later slice counts in full. With begin
        // 1000 and slices (0,3000),(5000,6000) this gives 2000 + 1000 = 3000.
        audioDurations.forEach { (start, end) ->
            when {
                !next -> {
                    when {
                        begin < start -> {
                            duration = end - start
                            begin = start
                            next = true
                        }
                        begin > end -> {}
                        else -> {
                            duration = end - begin
                            next = true
                        }
                    }
                }
                else -> duration += end - start
            }
        }

        // With audio only, the example's 3000 is below MIN_DEMO_MS, so the operation counts as too
        // rapid.
        val demoDuration = if (withAudioOnly) duration else (resumeTime - demoBegin) + duration
        return demoDuration < MIN_DEMO_MS
    }

    suspend fun getReviewInfo(
        audioPiecesPath: String,
        ovalsMetadata: List<String>,
        audioDurations: List<Pair<Long, Long>>
    ): ReviewInfo = withContext(Dispatchers.IO) {

        // The piece paths arrive as one semicolon-separated string and are encoded into a single
        // file whose path is returned.
        val audioFilePath = FastMp3Encoder(appInfoProvider).encoding(audioPiecesPath.split(";"))

        val mediaMetadata = MediaMetadataRetriever()
        mediaMetadata.setDataSource(audioFilePath)
        // The encoded file's duration in milliseconds becomes the total that caps an open
        // demonstration or a gift past the audio.
        val duration =
                mediaMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        mediaMetadata.release()

        taskDetails.run {
            // Qualified with the view model because unqualified names in this block resolve
            // through taskDetails first.
            val teacherName = this@EvaluationViewModel.user.name ?: ""
            val evaluationTime = System.currentTimeMillis()
            val childName = user.userName
            val childAvatarUrl = user.avatarUrl
            val punchCardDays = user.keepingDays
            val taskWord = currentTask.lessonName ?: ""
            // Remapped entries become polygons five at a time as x, y, r, type and show time; the
            // show time is parsed as a float first, so decimal strings are accepted.
            val canvasDataServer = transformCanvasData(ovalsMetadata, audioDurations)
                    .let {
                        if (it.isEmpty())
                            emptyList()
                        else
                            it.asSequence().chunked(5).map {
                                CanvasPolygon.V2(
                                    x = it[0].toFloat(),
                                    y = it[1].toFloat(),
                                    r = it[2].toFloat(),
                                    type = it[3].toInt(),
                                    showTime = it[4].toFloat().toLong()
                                )
                            }.toList()
                    }
            val demo = if (currentWord.isNotEmpty() && demoBegin != 0L) {
                demoBeginEndPairs + Triple(currentWord, demoBegin, System.currentTimeMillis())
            } else {
                demoBeginEndPairs
            }
            val demoData = transformDemoData(demo, audioDurations, duration.toLong())
            // The resized URL is used once useResizedPicture was called; the non-null assertion
            // below throws if the chosen URL is null.
            val taskUrl = if (this@EvaluationViewModel.useResizedPic) currentTask.resizedPhotoUrl else currentTask.photoUrl
            val gifUrls = currentTask.gifUrl?.map { "${it.word},${it.url}" }

            // Child name and avatar must both be present, otherwise the preview fails with a
            // diagnostic message.
            if (childName != null && childAvatarUrl != null)
                ReviewInfo(
                    teacherName,
                    childName,
                    childAvatarUrl,
                    punchCardDays,
                    evaluationTime,
                    taskWord,
                    duration.toLong(),
                    audioFilePath,
                    canvasDataServer,
                    transformGiftData(
                        liveGiftsSelected.value ?: emptyList(),
                        audioDurations,
                        duration.toLong()
                    ),
                    demoData,
                    taskUrl!!,
                    gifUrls
                )
            else
                throw IllegalStateException("teacherName: $teacherName / evaluationTime: 0 / childName: $childName / childAvatarUrl: $childAvatarUrl / taskWord: $taskWord / audioUrl: $audioFilePath / drawInfo: ${canvasDataServer.size} / taskUrl: $taskUrl")
        }
    }

    // 把每个点的绘制时间映射到拼接后音频的时间轴上
    private fun transformCanvasData(canvasData: List<String>, realAudioDurations: List<Pair<Long, Long>>): List<String> {
        // Input must be a non-empty multiple of five entries with at least one audio slice;
        // otherwise an empty list comes back.
        if (canvasData.isEmpty() || canvasData.size % 5 != 0) return emptyList()
        if (realAudioDurations.isEmpty()) return emptyList()
        val transform = ArrayList(canvasData)
        var windowBufferIndex: Int = 0
        var windowDataRealStart = realAudioDurations[0].first
        var windowDataRealEnd = realAudioDurations[0].second
        var windowBufferMs = 0L
        // The fifth entry of each point, at indices 4, 9, 14 and so on, is its wall-clock draw
        // time; the other four are copied unchanged.
        var pointDataIndex = 4
        while (pointDataIndex < canvasData.size) {
            val pointDrawTime = canvasData[pointDataIndex].toLong()
            // Skips slices ending before the point, adding each skipped length to the buffer. With
            // slices (1000,3000),(5000,8000), a point at 6000 becomes 6000 - 5000 + 2000 = 3000.
            while (pointDrawTime > windowDataRealEnd) {
                windowBufferMs += windowDataRealEnd - windowDataRealStart
                windowBufferIndex++
                if (windowBufferIndex < realAudioDurations.size) {
                    windowDataRealStart = realAudioDurations[windowBufferIndex].first
                    windowDataRealEnd = realAudioDurations[windowBufferIndex].second
                } else break
            }
            // Once a point lies past the end of the last slice, mapping stops for it and every
            // later point.
            if (pointDrawTime > windowDataRealEnd) break
            transform[pointDataIndex] = (pointDrawTime - windowDataRealStart + windowBufferMs).toString()
            pointDataIndex += 5
        }
        return transform
    }

    // 把礼物的本地时间映射到拼接后音频的时间轴上
    private fun transformGiftData(giftData: List<DisplayGift>, realAudioDurations: List<Pair<Long, Long>>, durationTotal: Long): List<DisplayGift> {
        // With no gifts or no slices the input comes back as is, in wall-clock time and original
        // order.
        if (giftData.isEmpty() || realAudioDurations.isEmpty()) return giftData
        val transformed = arrayListOf<DisplayGift>()
        var windowBufferIndex: Int = 0
        var windowDataRealStart = realAudioDurations[0].first
        var windowDataRealEnd = realAudioDurations[0].second
        var windowBufferMs = 0L
        // Sorting by time lets the slice window only move forward.
        giftData.sortedBy { it.startTime }.forEach { gift ->
            val giftTime = gift.startTime
            while (windowBufferIndex < realAudioDurations.size && giftTime > windowDataRealEnd) {
                windowBufferMs += (windowDataRealEnd - windowDataRealStart)
                ++windowBufferIndex
                if (windowBufferIndex < realAudioDurations.size) {
                    windowDataRealStart = realAudioDurations[windowBufferIndex].first
                    windowDataRealEnd = realAudioDurations[windowBufferIndex].second
                }
            }
            when {
               // With slices (1000,3000),(5000,8000): a gift at 500 maps to 0, at 4000 (in the
               // gap) to 2000, at 6000 to 3000, and at 9000, past all slices, to durationTotal.
               giftTime <= realAudioDurations[0].first -> transformed.add(DisplayGift(gift.giftUrl, 0L))
               giftTime <= windowDataRealStart -> transformed.add(DisplayGift(gift.giftUrl, windowBufferMs))
               giftTime > windowDataRealEnd -> transformed.add(DisplayGift(gift.giftUrl, durationTotal))
               else -> {
                   val negativeResult = giftTime - windowDataRealStart
                   val giftTimeInServer = if (negativeResult < 0L) {
                       windowBufferMs
                   } else {
                       val giftTimeInLocal = gift.startTime
                       giftTimeInLocal + windowBufferMs - windowDataRealStart
                   }
                   transformed.add(DisplayGift(gift.giftUrl, giftTimeInServer))
               }
            }
        }
        return transformed
    }

    /**
     * beginOrEnd is the state: 0 waits for the current demo's begin, 1 for its end, 2 means both
     * are mapped. A begin or end that falls in a gap before a slice snaps to that slice's start on
     * the joined timeline.
     */
    private fun transformDemoData(demoData: List<Triple<String, Long, Long>>, realAudioDurations: List<Pair<Long, Long>>, durationTotal: Long): String {
        val stringBuilder = StringBuilder()
        val demoBeginEndPairsSize = demoData.size
        var beginOrEnd = 0
        var globalBufferMs = 0L
        var demoTimeStart = 0L
        var demoTimeEnd = 0L
        var demoIndex = 0
        realAudioDurations.forEach { (start, end) ->
            while (demoIndex < demoBeginEndPairsSize) {
                val (word, demoBegin, demoEnd) = demoData[demoIndex]
                if (beginOrEnd == 0 && end >= demoBegin) {
                    if (demoBegin >= start) {
                        demoTimeStart = demoBegin - start + globalBufferMs
                    } else {
                        demoTimeStart = globalBufferMs // to begin of current slice
                    }
                    beginOrEnd++
                }
                if (beginOrEnd == 1 && end >= demoEnd) {
                    if (start <= demoEnd) {
                        demoTimeEnd = demoEnd - start + globalBufferMs
                    } else {
                        demoTimeEnd = globalBufferMs
                    }
                    beginOrEnd++
                }
                if (beginOrEnd == 2) {
                    demoIndex++
                    beginOrEnd = 0
                    // Demos shorter than MIN_DEMO_MS are dropped. With slices
                    // (0,4000),(6000,10000), a demo from 1000 to 8000 maps to 1000 and 8000 - 6000
                    // + 4000 = 6000, exactly 5000, so cat,1000,6000 is kept.
                    if (demoTimeEnd - demoTimeStart >= MIN_DEMO_MS) stringBuilder.append("${word},${demoTimeStart}," + "${demoTimeEnd},")
                    // The next demo may begin in the same slice, so the loop retries before moving
                    // on.
                    continue
                }
                break
            }
            globalBufferMs += (end - start)
        }
        // A demo begun within the audio but ending after it runs to durationTotal, with no length
        // check; demos beginning after all audio are not written.
        if (beginOrEnd == 1) {
            // the last demo has no end within the audio, use the total duration as its end
            stringBuilder.append("${demoData.last().first},${demoTimeStart},${durationTotal},")
        }
        if (stringBuilder.isNotEmpty()) {
            // The result is a flat comma list of word, start and end triples, or an empty string
            // when none qualify.
            return stringBuilder.substring(0, stringBuilder.length - 1) // remove the last character ','
        }
        return ""
    }

    companion object {
        /**
         * Minimum demo length in milliseconds, also the minimum wait after a demo begins before
         * isDemoBtnOptTooRapid allows the next operation.
         */
        private const val MIN_DEMO_MS = 5000L
        /**
         * One day and one week in milliseconds, used for the hints in init.
         */
        private const val DAY_MS = 86400000L
        private const val WEEK_MS = 604800000L
    }
}
