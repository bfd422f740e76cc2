package com.privenix.teacher.domain

/**
 * Tracks one evaluation through the upload stages. Mutable so each step can record its progress
 * and failure.
 */
class SubmittingEval (
    var taskId: Long,
    var teacherId: Long,
    var stage: SubmittingStage = SubmittingStage.BEGIN,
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
    var wholeScore: WholeTaskScore,
    var isWordsClear: Boolean,
    var giftInfo: String? = null,
    var sectionsDividers: String? = null
) {
    /**
     * The no-argument constructor fills every field with an empty or zero placeholder, and
     * WholeTaskScore(-1) as the score. Callers are expected to overwrite these before the record
     * is used.
     */
    constructor() : this(0, 0, SubmittingStage.BEGIN, false,"", "", null, false, "",
        0, "", false, 0, 0, 0, "", "","", "",WholeTaskScore(-1), true)
}
