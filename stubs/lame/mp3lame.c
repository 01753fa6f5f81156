/*
 * stubs/lame/mp3lame.c - stand-in for the native libmp3lame that model.AudioEncoder loads.
 * It is not the maker's library: a small JNI bridge written from AudioEncoder's native
 * declarations, doing the encoding with Debian's LAME (libmp3lame-dev).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <lame/lame.h>

#define JNI_NAME(n) Java_com_IxbeVex_SimpleForms_model_AudioEncoder_##n

static lame_global_flags *lame = NULL;
static FILE *out = NULL;
static unsigned char mp3buf[16384];

JNIEXPORT void JNICALL JNI_NAME(initEncoder)(JNIEnv *env, jobject self, jint channels,
        jint sampleRate, jint bitrate, jint mode, jint quality) {
    if (lame) lame_close(lame);
    lame = lame_init();
    lame_set_num_channels(lame, channels);
    lame_set_in_samplerate(lame, sampleRate);
    lame_set_brate(lame, bitrate);
    lame_set_mode(lame, (MPEG_mode) mode);
    lame_set_quality(lame, quality);
    lame_init_params(lame);
}

/* Encodes a raw 16-bit mono PCM file into an MP3 file. */
JNIEXPORT jint JNICALL JNI_NAME(encodeFile)(JNIEnv *env, jobject self, jstring source, jstring target) {
    const char *src = (*env)->GetStringUTFChars(env, source, NULL);
    const char *dst = (*env)->GetStringUTFChars(env, target, NULL);
    FILE *in = fopen(src, "rb"), *mp3 = fopen(dst, "wb");
    short pcm[4096];
    size_t n;
    int result = (in && mp3 && lame) ? 0 : -1;
    while (result == 0 && (n = fread(pcm, sizeof(short), 4096, in)) > 0) {
        int w = lame_encode_buffer(lame, pcm, pcm, (int) n, mp3buf, sizeof(mp3buf));
        if (w < 0) result = -1; else fwrite(mp3buf, 1, w, mp3);
    }
    if (result == 0) fwrite(mp3buf, 1, lame_encode_flush(lame, mp3buf, sizeof(mp3buf)), mp3);
    if (in) fclose(in);
    if (mp3) fclose(mp3);
    (*env)->ReleaseStringUTFChars(env, source, src);
    (*env)->ReleaseStringUTFChars(env, target, dst);
    return result;
}

/* Encodes readSize samples of buffer and appends the MP3 frames to targetPath. */
JNIEXPORT jint JNICALL JNI_NAME(addToFile)(JNIEnv *env, jobject self, jstring target,
        jshortArray buffer, jint readSize) {
    if (!lame) return -1;
    if (!out) {
        const char *dst = (*env)->GetStringUTFChars(env, target, NULL);
        out = fopen(dst, "ab");
        (*env)->ReleaseStringUTFChars(env, target, dst);
        if (!out) return -1;
    }
    jshort *pcm = (*env)->GetShortArrayElements(env, buffer, NULL);
    int w = lame_encode_buffer(lame, pcm, pcm, readSize, mp3buf, sizeof(mp3buf));
    (*env)->ReleaseShortArrayElements(env, buffer, pcm, JNI_ABORT);
    if (w < 0 || fwrite(mp3buf, 1, w, out) != (size_t) w) return -1;
    return w;
}

/* Flushes the encoder's last frames and closes the file. */
JNIEXPORT void JNICALL JNI_NAME(closeFile)(JNIEnv *env, jobject self) {
    if (out) {
        if (lame) fwrite(mp3buf, 1, lame_encode_flush(lame, mp3buf, sizeof(mp3buf)), out);
        fclose(out);
        out = NULL;
    }
}

JNIEXPORT void JNICALL JNI_NAME(destroyEncoder)(JNIEnv *env, jobject self) {
    if (lame) lame_close(lame);
    lame = NULL;
}
