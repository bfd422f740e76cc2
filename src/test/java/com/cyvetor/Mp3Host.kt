package com.cyvetor

import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

/**
 * The device's part of reading an audio file's length (registered in robolectric.properties):
 * Robolectric's MediaMetadataRetriever knows only what a test hands it, so the duration of an
 * MPEG-1 Layer III file is measured from its frames, as the device's extractor does.
 */
@Implements(MediaMetadataRetriever::class)
class Mp3Host : ShadowMediaMetadataRetriever() {
    @Implementation
    override fun setDataSource(path: String) {
        // A duration is added only for a real file whose bytes start with frames. Any other path
        // adds no metadata, and the parent behaves as before.
        File(path).takeIf { it.isFile }?.let { Mp3Frames.durationMs(it.readBytes()) }?.let {
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, it.toString())
        }
        // The metadata is added first so it is already in place when the parent takes this path as
        // the source.
        super.setDataSource(path)
    }
}

/** The frames of an MPEG-1 Layer III stream (after an ID3v2 tag, if any). */
object Mp3Frames {
    private val KBPS = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
    private val RATES = intArrayOf(44100, 48000, 32000)

    class Frame(val offset: Int, val sampleRate: Int, val kbps: Int, val mono: Boolean)

    /** The frames read one after another from the start; stops at the first byte that starts none. */
    fun frames(b: ByteArray): List<Frame> {
        // An ID3v2 size is four bytes of 7 bits each, counted after the 10-byte header. For
        // example, 00 00 02 01 gives 257 + 10 = 267.
        var i = if (b.size >= 10 && String(b, 0, 3, Charsets.ISO_8859_1) == "ID3")
            10 + ((b[6].toInt() and 0x7F) shl 21 or (b[7].toInt() and 0x7F shl 14) or (b[8].toInt() and 0x7F shl 7) or (b[9].toInt() and 0x7F))
        else 0
        val out = mutableListOf<Frame>()
        // Sync bits, then MPEG-1 and Layer III. The protection bit is masked off, so frames with
        // and without a CRC both match.
        while (i + 4 <= b.size && b[i].toInt() and 0xFF == 0xFF && b[i + 1].toInt() and 0xFE == 0xFA) {
            // The bitrate index is the upper nibble. Index 15 falls outside the table and stops
            // the scan.
            val kbps = KBPS.getOrNull(b[i + 2].toInt() shr 4 and 0xF) ?: break
            // Sample-rate index 3 falls outside the table and stops the scan.
            val rate = RATES.getOrNull(b[i + 2].toInt() shr 2 and 3) ?: break
            // Index 0 has no fixed frame length, so the scan cannot step past it.
            if (kbps == 0) break
            // A channel mode of 3 is single channel.
            out += Frame(i, rate, kbps, b[i + 3].toInt() shr 6 and 3 == 3)
            // Frame length is 144000 * kbps / rate, plus one byte when the padding bit is set. At
            // 96 kbps and 44100 Hz this gives 313 or 314 bytes.
            i += 144000 * kbps / rate + (b[i + 2].toInt() shr 1 and 1)
        }
        return out
    }

    /** 1152 samples a frame; null when the bytes start no frame. */
    fun durationMs(b: ByteArray): Long? =
        frames(b).takeIf { it.isNotEmpty() }?.let { it.size * 1152L * 1000 / it[0].sampleRate }
}
