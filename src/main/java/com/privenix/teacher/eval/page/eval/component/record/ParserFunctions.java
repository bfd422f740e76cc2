/*
 * Converts between 16-bit samples and big-endian byte pairs (high byte first) in both directions,
 * writing into arrays the caller supplies.
 */
package com.privenix.teacher.eval.page.eval.component.record;

public class ParserFunctions {
    public static void bytesToShorts(byte[] src, short[] dst, int byteSize) {
        int shortSize = byteSize / 2;
        for (int i = 0; i < shortSize; ++i) {
            // The low byte is masked to stop sign extension, so bytes 0x01 and 0xFF give 0x01FF =
            // 511; an odd trailing byte is ignored.
            dst[i] = (short) ((src[i * 2] << 8) | (src[2 * i + 1] & 0xFF));
        }
    }

    public static byte[] shortsToBytes(short[] shorts, byte[] bytes, int shortCount) {
        for (int i = 0; i < shortCount; i++) {
            bytes[2 * i] = (byte) (shorts[i] >>> 8);
            bytes[2 * i + 1] = (byte) shorts[i];
        }
        return bytes;
    }
}
