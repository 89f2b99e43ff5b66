/*
 * Stand-in for the Windows event log, which these machines lack: the native half of log4j's
 * org.apache.log4j.nt.NTEventLogAppender. Each event goes to standard error as
 * "EVENTLOG <source> [<level>] <message>".
 * Build: gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux"
 *        stubs/NTEventLogAppender.c -o stubs/lib/libNTEventLogAppender.so
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_SOURCES 64
static char *sources[MAX_SOURCES];

JNIEXPORT jint JNICALL Java_org_apache_log4j_nt_NTEventLogAppender_registerEventSource(
        JNIEnv *env, jobject self, jstring server, jstring source) {
    const char *s = source ? (*env)->GetStringUTFChars(env, source, NULL) : NULL;
    for (int i = 0; i < MAX_SOURCES; i++) {
        if (sources[i] == NULL) {
            sources[i] = strdup(s ? s : "");
            if (s) (*env)->ReleaseStringUTFChars(env, source, s);
            return i + 1;
        }
    }
    if (s) (*env)->ReleaseStringUTFChars(env, source, s);
    return 0;
}

JNIEXPORT void JNICALL Java_org_apache_log4j_nt_NTEventLogAppender_reportEvent(
        JNIEnv *env, jobject self, jint handle, jstring message, jint level) {
    const char *m = message ? (*env)->GetStringUTFChars(env, message, NULL) : NULL;
    const char *src = (handle > 0 && handle <= MAX_SOURCES && sources[handle - 1]) ? sources[handle - 1] : "?";
    fprintf(stderr, "EVENTLOG %s [%d] %s\n", src, (int) level, m ? m : "");
    fflush(stderr);
    if (m) (*env)->ReleaseStringUTFChars(env, message, m);
}

JNIEXPORT void JNICALL Java_org_apache_log4j_nt_NTEventLogAppender_deregisterEventSource(
        JNIEnv *env, jobject self, jint handle) {
    if (handle > 0 && handle <= MAX_SOURCES) {
        free(sources[handle - 1]);
        sources[handle - 1] = NULL;
    }
}
