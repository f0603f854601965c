/*
 * Stand-in for SDL's native side (libSDL2.so): only nativeRunMain, which loads the game library,
 * looks up its entry point and calls it with the arguments, as SDL does.
 */
#include <dlfcn.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* A null string becomes "", as the game can't take a null argument. */
static char *copy(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *out = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return out;
}

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(
        JNIEnv *env, jclass cls, jstring library, jstring function, jobject arguments) {
    char *lib = copy(env, library), *name = copy(env, function);
    void *handle = dlopen(lib, RTLD_NOW);
    int (*entry)(int, char **) = handle ? (int (*)(int, char **)) dlsym(handle, name) : NULL;
    if (!entry) {
        fprintf(stderr, "nativeRunMain: %s\n", dlerror());
        free(lib);
        free(name);
        return -1;
    }
    int n = arguments ? (*env)->GetArrayLength(env, (jobjectArray) arguments) : 0;
    char **argv = calloc(n + 2, sizeof(char *));
    argv[0] = strdup("SDL_app");
    for (int i = 0; i < n; i++)
        argv[i + 1] = copy(env, (jstring) (*env)->GetObjectArrayElement(env, (jobjectArray) arguments, i));
    int status = entry(n + 1, argv);
    for (int i = 0; i <= n; i++) free(argv[i]);
    free(argv);
    free(lib);
    free(name);
    return status;
}
