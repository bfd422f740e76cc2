package com.privenix.teacher.domain

/**
 * Stages are plain Int constants, because SubmittingEval keeps its stage in a public Int field that
 * the generated Room code reads and writes directly.
 */
object SubmittingStage {
    const val BEGIN = 0
    const val ENCODED = 1
    const val RECORD_UPLOADED = 2
    const val INFO_POSTED = 3
    /**
     * Value 4 is skipped, so stages are not consecutive. Compare stages against these constants;
     * DONE is the largest.
     */
    const val DONE = 5
}
