package com.privenix.teacher.kit.page.check

/**
 * Writes the first [count] samples into [bytes] as 16-bit little-endian PCM (low byte first, the
 * order AudioTrack's ENCODING_PCM_16BIT expects) and returns [bytes]; it needs 2 * count bytes.
 */
internal fun ShortArray.parse(bytes: ByteArray, count: Int): ByteArray {
    for (i in 0 until count) {
        val sample = this[i].toInt()
        bytes[2 * i] = (sample and 0xFF).toByte()
        // shr keeps the sign and the mask then drops it: -2 (0xFFFE) writes 0xFE, then 0xFF.
        bytes[2 * i + 1] = (sample shr 8 and 0xFF).toByte()
    }
    return bytes
}
