/* JNI bridge for FastLameUtil: MP3 encoding of 16-bit PCM through the system LAME library. */
#include <jni.h>
#include <lame/lame.h>

/* FastLameUtil is static with no handle, so one encoder serves the whole process. */
static lame_t lame = NULL;

JNIEXPORT void JNICALL
Java_com_privenix_teacher_eval_page_eval_component_encode_FastLameUtil_fast_1init(
        JNIEnv *env, jclass clazz, jint inSampleRate, jint outChannel, jint outSampleRate,
        jint mode, jint model, jfloat vbrQuality) {
    /* The callers pass the CBR bitrate in kbps as `mode` (96) and the LAME quality as `model`. */
    (void) vbrQuality; /* CBR encoding: the VBR quality has no effect. */
    if (lame != NULL) lame_close(lame);
    lame = lame_init();
    if (lame == NULL) return;
    lame_set_in_samplerate(lame, inSampleRate);
    lame_set_num_channels(lame, outChannel);
    lame_set_out_samplerate(lame, outSampleRate);
    lame_set_brate(lame, mode);
    lame_set_quality(lame, model);
    if (lame_init_params(lame) < 0) {
        lame_close(lame);
        lame = NULL;
    }
}

JNIEXPORT jint JNICALL
Java_com_privenix_teacher_eval_page_eval_component_encode_FastLameUtil_fast_1encode(
        JNIEnv *env, jclass clazz, jshortArray buffer_l, jshortArray buffer_r, jint samples,
        jbyteArray mp3buf) {
    if (lame == NULL) return -1;
    if (samples < 0 || samples > (*env)->GetArrayLength(env, buffer_l)
            || samples > (*env)->GetArrayLength(env, buffer_r)) return -1;
    jshort *l = (*env)->GetShortArrayElements(env, buffer_l, NULL);
    jshort *r = (*env)->GetShortArrayElements(env, buffer_r, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    jsize outSize = (*env)->GetArrayLength(env, mp3buf);
    int n = lame_encode_buffer(lame, l, r, samples, (unsigned char *) out, outSize);
    (*env)->ReleaseShortArrayElements(env, buffer_l, l, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, buffer_r, r, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return n;
}

JNIEXPORT jint JNICALL
Java_com_privenix_teacher_eval_page_eval_component_encode_FastLameUtil_fast_1flush(
        JNIEnv *env, jclass clazz, jbyteArray mp3buf) {
    if (lame == NULL) return -1;
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    jsize outSize = (*env)->GetArrayLength(env, mp3buf);
    int n = lame_encode_flush(lame, (unsigned char *) out, outSize);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return n;
}

JNIEXPORT void JNICALL
Java_com_privenix_teacher_eval_page_eval_component_encode_FastLameUtil_fast_1close(
        JNIEnv *env, jclass clazz) {
    if (lame != NULL) {
        lame_close(lame);
        lame = NULL;
    }
}
