package com.privenix.teacher.domain

/**
 * The inline class keeps stages as plain Ints at runtime while stopping raw numbers from being
 * passed where a stage is expected.
 */
@JvmInline
value class SubmittingStage(private val value: Int) {
    companion object {
        val BEGIN = SubmittingStage(0)
        val ENCODED = SubmittingStage(1)
        val RECORD_UPLOADED = SubmittingStage(2)
        val INFO_POSTED = SubmittingStage(3)
        /**
         * Value 4 is skipped, so stages are not consecutive. Compare stages only against these
         * constants, not by arithmetic on the underlying number.
         */
        val DONE = SubmittingStage(5)
    }
}
