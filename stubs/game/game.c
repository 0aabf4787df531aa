/*
 * Stand-in for the game's native library libgame.so (the Cocos2d-x game itself is not in these sources).
 * It implements the natives of XTOL, MainEventHandler and the engine stand-in, prints one line per call
 * with its arguments decoded from UTF-8, and keeps the lines for game.GameCalls.take().
 * No sub layer is ever open, so closeSubLayer answers false.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *calls = NULL;
static size_t callsLength = 0;

static jstring utf8String(JNIEnv *env, const char *text, size_t length) {
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) length);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) length, (const jbyte *) text);
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
    return (jstring) (*env)->NewObject(env, stringClass, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

/* Keeps the line and prints it through System.out, so that it shows beside the Java side's output. */
static void record(JNIEnv *env, const char *line) {
    size_t length = strlen(line);
    pthread_mutex_lock(&lock);
    calls = realloc(calls, callsLength + length + 2);
    memcpy(calls + callsLength, line, length);
    callsLength += length;
    calls[callsLength++] = '\n';
    pthread_mutex_unlock(&lock);

    jclass systemClass = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, systemClass, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    char *printed = malloc(length + 8);
    sprintf(printed, "[game] %s", line);
    (*env)->CallVoidMethod(env, out, println, utf8String(env, printed, strlen(printed)));
    free(printed);
}

/* The bytes of a Java byte[] as a NUL-terminated string; the caller frees it. */
static char *text(JNIEnv *env, jbyteArray array) {
    jsize length = (*env)->GetArrayLength(env, array);
    char *result = malloc(length + 1);
    (*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) result);
    result[length] = '\0';
    return result;
}

static void recordText(JNIEnv *env, const char *name, jbyteArray array, const char *suffix) {
    char *value = text(env, array);
    char *line = malloc(strlen(name) + strlen(value) + strlen(suffix) + 8);
    sprintf(line, "%s(%s%s)", name, value, suffix);
    record(env, line);
    free(line);
    free(value);
}

JNIEXPORT jboolean JNICALL Java_com_dx_xtol_XTOL_closeSubLayer(JNIEnv *env, jobject self) {
    record(env, "closeSubLayer() -> false");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_dx_xtol_event_MainEventHandler_nativeUpdateResPath(JNIEnv *env, jclass cls,
        jbyteArray filePath) {
    recordText(env, "nativeUpdateResPath", filePath, "");
}

JNIEXPORT void JNICALL Java_com_dx_xtol_event_MainEventHandler_nativeLogin(JNIEnv *env, jclass cls,
        jbyteArray account, jbyteArray oid, jbyteArray sid) {
    char *accountText = text(env, account), *oidText = text(env, oid), *sidText = text(env, sid);
    char *line = malloc(strlen(accountText) + strlen(oidText) + strlen(sidText) + 32);
    sprintf(line, "nativeLogin(%s, %s, %s)", accountText, oidText, sidText);
    record(env, line);
    free(line);
    free(accountText);
    free(oidText);
    free(sidText);
}

JNIEXPORT void JNICALL Java_com_dx_xtol_event_MainEventHandler_nativePaySuccess(JNIEnv *env, jclass cls,
        jbyteArray userId, jint amount) {
    char suffix[32];
    sprintf(suffix, ", %d", (int) amount);
    recordText(env, "nativePaySuccess", userId, suffix);
}

JNIEXPORT void JNICALL Java_com_dx_xtol_event_MainEventHandler_nativeDownloadEndEvent(JNIEnv *env, jclass cls,
        jbyteArray filePath, jint type) {
    char suffix[32];
    sprintf(suffix, ", %d", (int) type);
    recordText(env, "nativeDownloadEndEvent", filePath, suffix);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxHelper_nativeSetEditTextDialogResult(JNIEnv *env, jclass cls,
        jbyteArray result) {
    recordText(env, "nativeSetEditTextDialogResult", result, "");
}

JNIEXPORT jstring JNICALL Java_game_GameCalls_take(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring result = utf8String(env, calls == NULL ? "" : calls, callsLength);
    callsLength = 0;
    pthread_mutex_unlock(&lock);
    return result;
}
