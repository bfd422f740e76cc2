package com.privenix.teacher.domain

import androidx.room.Entity

/**
 * Tracks one evaluation through the upload stages. Mutable so each step can record its progress
 * and failure.
 *
 * The Room entity of table SubmittingEval, keyed by taskId and teacherId. stage and wholeScore are
 * public Int fields, as the generated DAO code accesses them directly.
 */
@Entity(primaryKeys = ["taskId", "teacherId"])
class SubmittingEval (
    var taskId: Long,
    var teacherId: Long,
    @JvmField var stage: Int = SubmittingStage.BEGIN,
    var isFailed: Boolean = false,
    var recordPiecePaths: String,
    var canvasData: String,
    var demoData: String?,
    var recommended: Boolean,
    var fullRecordPath: String = "",
    var fullRecordLength: Long = 0,
    var fullRecordOssUrl: String = "",
    var isAdoptNewPhoto: Boolean,
    var classroomId: Long,
    var userType: Int,
    var submitTime: Long,
    var photoUrl: String,
    var childName: String,
    var courseName: String,
    var lessonName: String,
    @JvmField var wholeScore: Int,
    var isWordsClear: Boolean,
    var giftInfo: String? = null,
    var sectionsDividers: String? = null
) {
    /**
     * The no-argument constructor fills every field with an empty or zero placeholder, and
     * WholeTaskScore(-1)'s value as the score. Callers are expected to overwrite these before the
     * record is used.
     */
    constructor() : this(0, 0, SubmittingStage.BEGIN, false,"", "", null, false, "",
        0, "", false, 0, 0, 0, "", "","", "",WholeTaskScore(-1).value, true)
}
