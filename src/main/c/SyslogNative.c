/*
 * The native half of mellevex.util.Syslog: openlog, syslog and closelog of the C library.
 * Built by the Maven build into target/classes/mellevex/util/libSyslogNative.so.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <syslog.h>

/* openlog keeps the pointer it is given, so the ident lives until the next open or close. */
static char *s_ident = NULL;

JNIEXPORT void JNICALL Java_mellevex_util_Syslog_openLog(JNIEnv *env, jclass cls, jstring ident, jint option, jint facility)
{
    const char *chars = (*env)->GetStringUTFChars(env, ident, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, ident, chars);
    openlog(copy, option, facility);
    free(s_ident);
    s_ident = copy;
}

JNIEXPORT void JNICALL Java_mellevex_util_Syslog_sysLog(JNIEnv *env, jclass cls, jint priority, jstring message)
{
    const char *chars;
    if (message == NULL)
        return;
    chars = (*env)->GetStringUTFChars(env, message, NULL);
    syslog(priority, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, message, chars);
}

JNIEXPORT void JNICALL Java_mellevex_util_Syslog_closeLog(JNIEnv *env, jclass cls)
{
    closelog();
    free(s_ident);
    s_ident = NULL;
}
