/*
 * Stand-in for the native side of cn.m4399.operate.main.upgrade.TaskMerge (the xdelta3 patch
 * library the SDK loads as "xdelta3", which is not in the tree). This JNI shim runs Debian's
 * xdelta3 program instead: applyPatch(patch, source, dest) decodes the VCDIFF patch against the
 * installed apk into dest (xdelta3 -d -f -s source patch dest) and returns the program's exit
 * status, 0 on success.
 */
#include <jni.h>

#include <fcntl.h>
#include <spawn.h>
#include <sys/types.h>
#include <sys/wait.h>

#define XDELTA3_PROGRAM "/usr/bin/xdelta3"

extern char **environ;

JNIEXPORT jint JNICALL
Java_cn_m4399_operate_main_upgrade_TaskMerge_applyPatch(JNIEnv *env, jclass clazz, jstring patchPath,
                                                        jstring srcPath, jstring desPath) {
    const char *patch, *src, *dest;
    char *argv[8];
    posix_spawn_file_actions_t actions;
    pid_t pid;
    int status = -1;

    if (patchPath == NULL || srcPath == NULL || desPath == NULL) {
        return -1;
    }
    patch = (*env)->GetStringUTFChars(env, patchPath, NULL);
    src = (*env)->GetStringUTFChars(env, srcPath, NULL);
    dest = (*env)->GetStringUTFChars(env, desPath, NULL);
    argv[0] = "xdelta3";
    argv[1] = "-d";
    argv[2] = "-f";
    argv[3] = "-s";
    argv[4] = (char *) src;
    argv[5] = (char *) patch;
    argv[6] = (char *) dest;
    argv[7] = NULL;

    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
    if (posix_spawn(&pid, XDELTA3_PROGRAM, &actions, NULL, argv, environ) == 0) {
        if (waitpid(pid, &status, 0) == pid) {
            status = WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
        } else {
            status = -1;
        }
    }
    posix_spawn_file_actions_destroy(&actions);

    (*env)->ReleaseStringUTFChars(env, patchPath, patch);
    (*env)->ReleaseStringUTFChars(env, srcPath, src);
    (*env)->ReleaseStringUTFChars(env, desPath, dest);
    return (jint) status;
}
