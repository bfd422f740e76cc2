/*
 * Loads the native mp3lame library once when the class is first initialised, and exposes static
 * native entry points to set up, encode, flush and close an encoder.
 */
package com.privenix.teacher.eval.page.eval.component.encode;

import androidx.annotation.Keep;

@Keep
public class FastLameUtil {
    static {
        System.loadLibrary("mp3lame");
    }

    public static native void fast_init(int inSampleRate, int outChannel, int outSampleRate, int mode, int model, float vbrQuality);

    public static native int fast_encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf);

    public static native int fast_flush(byte[] mp3buf);

    public static native void fast_close();
}
