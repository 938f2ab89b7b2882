/*
 * Stand-in for the native library "stat" behind jp.co.evnonix.io.Stat (not the product's own
 * library). stat(filename) returns the file's modification time in milliseconds as a decimal
 * string, as File.lastModified gives it; "0" when the file cannot be read.
 * Built into libstat.so by the stubs module (see README).
 */
#include <jni.h>
#include <stdio.h>
#include <sys/stat.h>

JNIEXPORT jstring JNICALL Java_jp_co_evnonix_io_Stat_stat(JNIEnv *env, jclass cls, jstring filename)
{
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    struct stat st;
    long long millis = 0;
    char text[32];

    if (path != NULL && stat(path, &st) == 0) {
        millis = (long long) st.st_mtim.tv_sec * 1000 + st.st_mtim.tv_nsec / 1000000;
    }
    if (path != NULL) {
        (*env)->ReleaseStringUTFChars(env, filename, path);
    }
    snprintf(text, sizeof(text), "%lld", millis);
    return (*env)->NewStringUTF(env, text);
}
