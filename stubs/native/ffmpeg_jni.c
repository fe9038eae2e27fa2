/*
 * Stand-in for the native side of cn.m4399.operate.ffmpeg.Ffmpeg (the in-process ffmpeg library
 * the SDK loads as "ffmpeg", which is not in the tree). This JNI shim runs Debian's ffmpeg program
 * (/usr/bin/ffmpeg) instead: it prepends the program name to the arguments, sends the program's
 * stdout and stderr to the log file the Java side names (/dev/null when none), and maps the
 * libopenh264 encoder, which Debian's ffmpeg lacks, to libx264. The job id is the child's pid.
 */
#include <jni.h>

#include <fcntl.h>
#include <signal.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <sys/wait.h>

#define FFMPEG_PROGRAM "/usr/bin/ffmpeg"

extern char **environ;

static jint start_job(JNIEnv *env, jobjectArray commands, jstring filename) {
    jsize count = commands == NULL ? 0 : (*env)->GetArrayLength(env, commands);
    char **argv = calloc(count + 2, sizeof(char *));
    const char *log = "/dev/null";
    const char *logChars = NULL;
    posix_spawn_file_actions_t actions;
    pid_t pid = -1;
    jsize i;

    if (argv == NULL) {
        return -1;
    }
    argv[0] = "ffmpeg";
    for (i = 0; i < count; i++) {
        jstring arg = (jstring) (*env)->GetObjectArrayElement(env, commands, i);
        const char *chars = arg == NULL ? "" : (*env)->GetStringUTFChars(env, arg, NULL);
        argv[i + 1] = strdup(strcmp(chars, "libopenh264") == 0 ? "libx264" : chars);
        if (arg != NULL) {
            (*env)->ReleaseStringUTFChars(env, arg, chars);
            (*env)->DeleteLocalRef(env, arg);
        }
    }
    if (filename != NULL) {
        logChars = (*env)->GetStringUTFChars(env, filename, NULL);
        log = logChars;
    }

    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_addopen(&actions, 1, log, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    posix_spawn_file_actions_adddup2(&actions, 1, 2);
    if (posix_spawn(&pid, FFMPEG_PROGRAM, &actions, NULL, argv, environ) != 0) {
        pid = -1;
    }
    posix_spawn_file_actions_destroy(&actions);

    if (logChars != NULL) {
        (*env)->ReleaseStringUTFChars(env, filename, logChars);
    }
    for (i = 0; i < count; i++) {
        free(argv[i + 1]);
    }
    free(argv);
    return (jint) pid;
}

static jint wait_job(jint id) {
    int status;
    if (id <= 0 || waitpid((pid_t) id, &status, 0) != (pid_t) id) {
        return -1;
    }
    if (WIFEXITED(status)) {
        return WEXITSTATUS(status);
    }
    return 128 + WTERMSIG(status);
}

JNIEXPORT jint JNICALL
Java_cn_m4399_operate_ffmpeg_Ffmpeg_exec(JNIEnv *env, jclass clazz, jobjectArray commands, jstring filename) {
    return start_job(env, commands, filename);
}

JNIEXPORT jint JNICALL
Java_cn_m4399_operate_ffmpeg_Ffmpeg_waitFor(JNIEnv *env, jclass clazz, jint id) {
    return wait_job(id);
}

JNIEXPORT void JNICALL
Java_cn_m4399_operate_ffmpeg_Ffmpeg_cancel(JNIEnv *env, jclass clazz, jint id) {
    if (id > 0) {
        kill((pid_t) id, SIGTERM);
    }
}

JNIEXPORT jint JNICALL
Java_cn_m4399_operate_ffmpeg_Ffmpeg_cmd(JNIEnv *env, jclass clazz, jobjectArray commands, jstring filename) {
    return wait_job(start_job(env, commands, filename));
}
