/*
 * Stand-in for the native rules library libsyranor_jni.so, not the real engine: every NativeCalls
 * function is handed to the static method of the same name on
 * com.syranor.nativegame.stub.NativeEngine (stubs/kotlin), which keeps the games.
 */
#include <jni.h>

#define ENGINE "com/syranor/nativegame/stub/NativeEngine"
#define FN(name) Java_com_syranor_nativegame_NativeCalls_##name

static jmethodID method(JNIEnv *env, jclass *engine, const char *name, const char *signature) {
    *engine = (*env)->FindClass(env, ENGINE);
    if (*engine == NULL) return NULL;
    return (*env)->GetStaticMethodID(env, *engine, name, signature);
}

#define CALL(kind, fallback, name, signature, ...)                          \
    jclass engine;                                                          \
    jmethodID id = method(env, &engine, name, signature);                   \
    if (id == NULL) return fallback;                                        \
    return (*env)->CallStatic##kind##Method(env, engine, id, __VA_ARGS__);

JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jobject self, jlong seed, jboolean ai) {
    CALL(Long, 0, "create", "(JZ)J", seed, ai)
}

JNIEXPORT jlong JNICALL FN(restore)(JNIEnv *env, jobject self, jstring snapshot) {
    CALL(Long, 0, "restore", "(Ljava/lang/String;)J", snapshot)
}

JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jobject self, jlong handle) {
    jclass engine;
    jmethodID id = method(env, &engine, "destroy", "(J)V");
    if (id != NULL) (*env)->CallStaticVoidMethod(env, engine, id, handle);
}

JNIEXPORT jstring JNICALL FN(snapshot)(JNIEnv *env, jobject self, jlong handle) {
    CALL(Object, NULL, "snapshot", "(J)Ljava/lang/String;", handle)
}

JNIEXPORT jstring JNICALL FN(ready)(JNIEnv *env, jobject self, jlong handle, jint seat, jboolean ready) {
    CALL(Object, NULL, "ready", "(JIZ)Ljava/lang/String;", handle, seat, ready)
}

JNIEXPORT jstring JNICALL FN(observe)(JNIEnv *env, jobject self, jlong handle, jint viewer) {
    CALL(Object, NULL, "observe", "(JI)Ljava/lang/String;", handle, viewer)
}

JNIEXPORT jstring JNICALL FN(apply)(JNIEnv *env, jobject self, jlong handle, jint seat, jstring action) {
    CALL(Object, NULL, "apply", "(JILjava/lang/String;)Ljava/lang/String;", handle, seat, action)
}

JNIEXPORT jstring JNICALL FN(recommend)(JNIEnv *env, jobject self, jlong handle, jint seat) {
    CALL(Object, NULL, "recommend", "(JI)Ljava/lang/String;", handle, seat)
}

JNIEXPORT jstring JNICALL FN(recommendAi)(JNIEnv *env, jobject self, jlong handle, jint seat) {
    CALL(Object, NULL, "recommendAi", "(JI)Ljava/lang/String;", handle, seat)
}

JNIEXPORT jstring JNICALL FN(step)(JNIEnv *env, jobject self, jlong handle, jint viewer) {
    CALL(Object, NULL, "step", "(JI)Ljava/lang/String;", handle, viewer)
}

JNIEXPORT jstring JNICALL FN(configureAi)(JNIEnv *env, jobject self, jlong handle, jstring config) {
    CALL(Object, NULL, "configureAi", "(JLjava/lang/String;)Ljava/lang/String;", handle, config)
}

JNIEXPORT jstring JNICALL FN(attachModel)(JNIEnv *env, jobject self, jlong handle, jstring config) {
    CALL(Object, NULL, "attachModel", "(JLjava/lang/String;)Ljava/lang/String;", handle, config)
}

JNIEXPORT jstring JNICALL FN(chooseXiahuo)(JNIEnv *env, jobject self, jlong handle, jint seat, jstring group) {
    CALL(Object, NULL, "chooseXiahuo", "(JILjava/lang/String;)Ljava/lang/String;", handle, seat, group)
}
