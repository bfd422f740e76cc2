/*
 * Computes the same device minimum capture buffer as AudioRecorder and exposes half of it: the
 * number of 16-bit samples that fill those bytes.
 */
package com.privenix.teacher.eval.page.eval.component.record

import android.media.AudioFormat

class RecordBufferSize {
    companion object {
        private val MIN_BUFFER_SIZE = android.media.AudioRecord.getMinBufferSize(44100,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        private val MIN_DURATION = 60 * 1000
        val MIN_BUFFER_SIZE_HALF = MIN_BUFFER_SIZE / 2
    }
}
