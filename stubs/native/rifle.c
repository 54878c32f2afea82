/*
 * Stand-in for librifle, the native crash collector that NativeCollector loads.
 * A real signal-catching handler cannot run inside a JVM test host, so this one raises no
 * signal: nativeCrash() stands for a SIGSEGV on the calling thread. It writes a dump file
 * (signal, pid, native thread id, the Java thread's name, the native backtrace) into the folder
 * given to nativeInit, then calls the kept callback's onCrash on that same thread and returns.
 */
#include <jni.h>
#include <execinfo.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/syscall.h>
#include <sys/time.h>
#include <unistd.h>

static char *crash_dir;
static jobject crash_callback;
static jboolean consume_crash;

JNIEXPORT void JNICALL
Java_com_mm_rifle_NativeCollector_nativeInit(JNIEnv *env, jclass clazz, jstring dir, jobject callback,
                                             jboolean consume) {
    const char *chars = (*env)->GetStringUTFChars(env, dir, NULL);
    free(crash_dir);
    crash_dir = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, dir, chars);
    if (crash_callback != NULL) {
        (*env)->DeleteGlobalRef(env, crash_callback);
    }
    crash_callback = (*env)->NewGlobalRef(env, callback);
    consume_crash = consume;
}

/* The Java name of the calling thread, as a local reference. */
static jstring current_thread_name(JNIEnv *env) {
    jclass thread_class = (*env)->FindClass(env, "java/lang/Thread");
    jmethodID current = (*env)->GetStaticMethodID(env, thread_class, "currentThread", "()Ljava/lang/Thread;");
    jmethodID get_name = (*env)->GetMethodID(env, thread_class, "getName", "()Ljava/lang/String;");
    jobject thread = (*env)->CallStaticObjectMethod(env, thread_class, current);
    return (jstring) (*env)->CallObjectMethod(env, thread, get_name);
}

JNIEXPORT void JNICALL
Java_com_mm_rifle_NativeCollector_nativeCrash(JNIEnv *env, jclass clazz) {
    if (crash_dir == NULL || crash_callback == NULL) {
        return;
    }
    pid_t tid = (pid_t) syscall(SYS_gettid);
    struct timeval now;
    gettimeofday(&now, NULL);
    char path[4096];
    snprintf(path, sizeof(path), "%s/native_%ld%03ld.dmp", crash_dir, (long) now.tv_sec,
             (long) (now.tv_usec / 1000));

    jstring name = current_thread_name(env);
    const char *thread_name = (*env)->GetStringUTFChars(env, name, NULL);
    FILE *dump = fopen(path, "w");
    if (dump != NULL) {
        fprintf(dump, "signal: %d (SIGSEGV)\npid: %d\ntid: %d\nthread: %s\nconsume: %d\nbacktrace:\n",
                SIGSEGV, (int) getpid(), (int) tid, thread_name, (int) consume_crash);
        fflush(dump);
        void *frames[64];
        int count = backtrace(frames, 64);
        backtrace_symbols_fd(frames, count, fileno(dump));
        fclose(dump);
    }
    (*env)->ReleaseStringUTFChars(env, name, thread_name);

    jclass descriptor_class = (*env)->FindClass(env, "com/mm/rifle/NativeCrashDescriptor");
    jmethodID init = (*env)->GetMethodID(env, descriptor_class, "<init>", "(Ljava/lang/String;JLjava/lang/String;)V");
    jobject descriptor = (*env)->NewObject(env, descriptor_class, init, name, (jlong) tid,
                                           (*env)->NewStringUTF(env, path));
    jclass callback_class = (*env)->GetObjectClass(env, crash_callback);
    jmethodID on_crash = (*env)->GetMethodID(env, callback_class, "onCrash", "(Lcom/mm/rifle/NativeCrashDescriptor;)V");
    (*env)->CallVoidMethod(env, crash_callback, on_crash, descriptor);
}
