/*
 * Stand-in for the game library (libmain.so): SDL_main prints its arguments, applies the --env
 * pairs and counts frames at NOITADROID_FPS (or 60) per second while it isn't held. It implements
 * the natives NoitaActivity declares: nativeFrames, nativeHold and nativeSetCores.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static volatile long frames;
static volatile int held, budget;

int SDL_main(int argc, char **argv) {
    for (int i = 1; i < argc; i++) printf("game: argument %d: %s\n", i, argv[i]);
    for (int i = 1; i + 1 < argc; i++) {
        if (strcmp(argv[i], "--env") != 0) continue;
        char *pair = argv[++i], *eq = strchr(pair, '=');
        if (!eq) continue;
        *eq = 0;
        setenv(pair, eq + 1, 1);
        printf("game: env %s=%s\n", pair, eq + 1);
        *eq = '=';
    }
    fflush(stdout);
    const char *cap = getenv("NOITADROID_FPS");
    int fps = cap ? atoi(cap) : 0;
    if (fps <= 0) fps = 60;
    for (;;) {
        /* A hold lets `budget` more frames through before the game stops. */
        if (!held) frames++;
        else if (budget > 0) budget--, frames++;
        usleep(1000000 / fps);
    }
    return 0;
}

JNIEXPORT jlong JNICALL Java_io_github_ixtavio_noitadroid_NoitaActivity_nativeFrames(JNIEnv *env, jclass cls) {
    return frames;
}

JNIEXPORT void JNICALL Java_io_github_ixtavio_noitadroid_NoitaActivity_nativeHold(
        JNIEnv *env, jclass cls, jboolean on, jint amount) {
    budget = amount;
    held = on;
}

JNIEXPORT void JNICALL Java_io_github_ixtavio_noitadroid_NoitaActivity_nativeSetCores(
        JNIEnv *env, jclass cls, jstring cores) {
    const char *mode = (*env)->GetStringUTFChars(env, cores, NULL);
    setenv("NOITADROID_CORES", mode, 1);
    printf("game: cores %s\n", mode);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, cores, mode);
}
