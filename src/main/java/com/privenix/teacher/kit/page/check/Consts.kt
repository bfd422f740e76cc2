/*
 * Halves the minimum 44100 Hz mono 16-bit AudioRecord buffer, turning its byte count into samples.
 */
package com.privenix.teacher.kit.page.check

import android.media.AudioFormat
import android.media.AudioRecord

object Consts {
  private val MIN_BUFFER_SIZE = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
  val MIN_BUFFER_SIZE_HALF = MIN_BUFFER_SIZE / 2
}
