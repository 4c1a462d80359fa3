/*
 * Stand-in for the native speech engine speech_recognizer_jni, which can't be had here. It
 * recognizes nothing: for N bytes of 16 kHz 16-bit mono audio its result is "<N/32> ms of audio".
 * start opens the audio state, reports the session start and pulls audio through
 * onNuiNeedAudioData_ until that answers 0 or less; updateAudio pushes audio. Each chunk gives an
 * RMS value and a partial result; stop gives the final result and closes the audio state, cancel
 * closes it with no result.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NATIVE(name) Java_com_alibaba_idst_nui_NuiSpeechRecognizer_native_1speech_1recognizer_1##name
#define PULL_SIZE 3200

/* SpeechRecognizerEvent and Constants.AudioState ordinals */
enum { SESSION_START = 3, PARTIAL_RESULT = 4, FINAL_RESULT = 5 };
enum { AUDIO_OPEN = 0, AUDIO_CLOSE = 2 };

typedef struct {
    int started;
    long bytes;
} engine;

static void call_void(JNIEnv *env, jobject self, const char *name, const char *signature, ...) {
    va_list args;
    va_start(args, signature);
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name, signature);
    (*env)->CallVoidMethodV(env, self, method, args);
    va_end(args);
}

static void result(JNIEnv *env, jobject self, jlong handle, int event) {
    char text[64];
    snprintf(text, sizeof text, "%ld ms of audio", ((engine *)(intptr_t)handle)->bytes / 32);
    jsize length = (jsize)strlen(text);
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *)text);
    call_void(env, self, "onSpeechRecognizerEventCallback_", "(JI[BI)V", handle, event, bytes, 0);
}

static void chunk(JNIEnv *env, jobject self, jlong handle, jbyteArray data, jint size) {
    jbyte *audio = (*env)->GetByteArrayElements(env, data, NULL);
    double sum = 0;
    for (jint i = 0; i + 1 < size; i += 2) {
        double sample = (int16_t)((audio[i] & 0xff) | (audio[i + 1] << 8));
        sum += sample * sample;
    }
    (*env)->ReleaseByteArrayElements(env, data, audio, JNI_ABORT);
    call_void(env, self, "onNuiRMSChanged_", "(F)V", (jdouble)(size >= 2 ? sqrt(sum / (size / 2)) : 0));
    ((engine *)(intptr_t)handle)->bytes += size;
    result(env, self, handle, PARTIAL_RESULT);
}

JNIEXPORT jlong JNICALL Java_com_alibaba_idst_nui_NuiSpeechRecognizer_native_1get_1new_1speech_1recognizer(JNIEnv *env, jobject self) {
    return (jlong)(intptr_t)calloc(1, sizeof(engine));
}

JNIEXPORT jint JNICALL NATIVE(init)(JNIEnv *env, jobject self, jlong handle, jstring parameters, jint level, jboolean save_log) {
    return 0;
}

JNIEXPORT jint JNICALL NATIVE(set_1params)(JNIEnv *env, jobject self, jlong handle, jstring parameters) {
    return 0;
}

JNIEXPORT jint JNICALL NATIVE(start)(JNIEnv *env, jobject self, jlong handle, jstring parameters) {
    engine *e = (engine *)(intptr_t)handle;
    e->started = 1;
    e->bytes = 0;
    call_void(env, self, "onNuiAudioStateChanged_", "(I)V", AUDIO_OPEN);
    jbyteArray empty = (*env)->NewByteArray(env, 0);
    call_void(env, self, "onSpeechRecognizerEventCallback_", "(JI[BI)V", handle, SESSION_START, empty, 0);
    jbyteArray buffer = (*env)->NewByteArray(env, PULL_SIZE);
    jmethodID need = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onNuiNeedAudioData_", "([BI)I");
    for (;;) {
        jint got = (*env)->CallIntMethod(env, self, need, buffer, PULL_SIZE);
        if ((*env)->ExceptionCheck(env) || got <= 0) break;
        chunk(env, self, handle, buffer, got < PULL_SIZE ? got : PULL_SIZE);
    }
    return 0;
}

JNIEXPORT jint JNICALL NATIVE(update_1audio)(JNIEnv *env, jobject self, jlong handle, jbyteArray data, jint size) {
    if (!((engine *)(intptr_t)handle)->started) return -1;
    chunk(env, self, handle, data, size);
    return 0;
}

JNIEXPORT jint JNICALL NATIVE(stop)(JNIEnv *env, jobject self, jlong handle) {
    engine *e = (engine *)(intptr_t)handle;
    if (!e->started) return -1;
    e->started = 0;
    result(env, self, handle, FINAL_RESULT);
    call_void(env, self, "onNuiAudioStateChanged_", "(I)V", AUDIO_CLOSE);
    return 0;
}

JNIEXPORT jint JNICALL NATIVE(cancel)(JNIEnv *env, jobject self, jlong handle) {
    engine *e = (engine *)(intptr_t)handle;
    if (e->started) {
        e->started = 0;
        call_void(env, self, "onNuiAudioStateChanged_", "(I)V", AUDIO_CLOSE);
    }
    return 0;
}

JNIEXPORT jint JNICALL NATIVE(release)(JNIEnv *env, jobject self, jlong handle) {
    free((void *)(intptr_t)handle);
    return 0;
}
