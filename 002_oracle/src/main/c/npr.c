/*
 * The native side of oracle.adfmf.npr.NativePipeReader: the process's stdout and stderr are put on
 * a pipe, whose text the reader's thread logs.
 */
#include <jni.h>
#include <unistd.h>

static int s_savedOut = -1;
static int s_savedErr = -1;

/* Returns {read end, write end}, or {-1, -1} when no pipe could be made. */
JNIEXPORT jintArray JNICALL
Java_oracle_adfmf_npr_NativePipeReader_nativeInitPipe(JNIEnv *env, jobject self)
{
    jint fds[2] = { -1, -1 };
    int p[2];
    jintArray result = (*env)->NewIntArray(env, 2);

    if (result == NULL)
        return NULL;
    if (pipe(p) == 0) {
        if (s_savedOut == -1) {
            s_savedOut = dup(STDOUT_FILENO);
            s_savedErr = dup(STDERR_FILENO);
        }
        dup2(p[1], STDOUT_FILENO);
        dup2(p[1], STDERR_FILENO);
        fds[0] = p[0];
        fds[1] = p[1];
    }
    (*env)->SetIntArrayRegion(env, result, 0, 2, fds);
    return result;
}

/* Blocks until text arrives and appends it to sbOut; returns with nothing at the pipe's end. */
JNIEXPORT void JNICALL
Java_oracle_adfmf_npr_NativePipeReader_nativeReadPipe(JNIEnv *env, jobject self, jint fdRead, jobject sbOut)
{
    char buffer[4096];
    ssize_t n = read(fdRead, buffer, sizeof buffer);
    jclass stringClass;
    jbyteArray bytes;
    jobject text;

    if (n <= 0)
        return;
    bytes = (*env)->NewByteArray(env, (jsize)n);
    if (bytes == NULL)
        return;
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)n, (const jbyte *)buffer);
    stringClass = (*env)->FindClass(env, "java/lang/String");
    text = (*env)->NewObject(env, stringClass,
                             (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V"),
                             bytes, (*env)->NewStringUTF(env, "UTF-8"));
    if (text == NULL)
        return;
    (*env)->CallObjectMethod(env, sbOut,
                             (*env)->GetMethodID(env, (*env)->GetObjectClass(env, sbOut), "append",
                                                 "(Ljava/lang/String;)Ljava/lang/StringBuilder;"),
                             text);
}

/* Puts stdout and stderr back and closes both ends, so that a blocked read ends. */
JNIEXPORT void JNICALL
Java_oracle_adfmf_npr_NativePipeReader_nativeCleanupPipe(JNIEnv *env, jobject self, jint fdRead, jint fdWrite)
{
    if (s_savedOut != -1) {
        dup2(s_savedOut, STDOUT_FILENO);
        dup2(s_savedErr, STDERR_FILENO);
        close(s_savedOut);
        close(s_savedErr);
        s_savedOut = -1;
        s_savedErr = -1;
    }
    close(fdWrite);
    close(fdRead);
}
