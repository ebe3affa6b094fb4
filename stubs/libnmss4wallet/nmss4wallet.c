/*
 * Stand-in for libnmss4wallet, the native security module that com.zalvovan.nmss4wallet.Nmss4WalletSa
 * loads with System.loadLibrary("nmss4wallet") (its vendor library is not to be had). It implements
 * the three native methods that Nmss4WalletSa declares: NativeInit keeps the Nmss4WalletSa instance
 * whose DetectCallBack(int, String) it is to call, with the device facts and the licence it was given;
 * NativeSetUserId keeps the signed-in user; NativeClose lets go of the callback. It detects nothing and
 * reports nothing by itself. What the device would make it report comes from the host through
 * com.zalvovan.nmss4wallet.Nmss4WalletHost.report(code, desc) (the one way in that the real module does
 * not have), which calls the kept callback on the caller's thread; the host can also read back what the
 * app handed in (licence while open, user id).
 *
 * Plain C and JNI only: built by build/prepare.sh with gcc on x86 and Arm alike.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject callback_target;   /* global ref to the Nmss4WalletSa passed to NativeInit; NULL when closed */
static char *license;
static char *user_id;

static char *copy_string(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) return NULL;
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static void replace(char **slot, char *value) {
    free(*slot);
    *slot = value;
}

JNIEXPORT void JNICALL
Java_com_zalvovan_nmss4wallet_Nmss4WalletSa_NativeInit(JNIEnv *env, jobject self, jobject activity, jobject inst,
        jobject assets, jstring model, jint sdk, jstring storage, jstring country_code, jint init_mode,
        jstring app_license) {
    (void) self; (void) activity; (void) assets; (void) model; (void) sdk; (void) storage;
    (void) country_code; (void) init_mode;
    jobject target = inst != NULL ? (*env)->NewGlobalRef(env, inst) : NULL;
    pthread_mutex_lock(&lock);
    if (callback_target != NULL) (*env)->DeleteGlobalRef(env, callback_target);
    callback_target = target;
    replace(&license, copy_string(env, app_license));
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_zalvovan_nmss4wallet_Nmss4WalletSa_NativeClose(JNIEnv *env, jobject self) {
    (void) self;
    pthread_mutex_lock(&lock);
    if (callback_target != NULL) (*env)->DeleteGlobalRef(env, callback_target);
    callback_target = NULL;
    replace(&license, NULL);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_zalvovan_nmss4wallet_Nmss4WalletSa_NativeSetUserId(JNIEnv *env, jobject self, jstring user) {
    (void) self;
    char *value = copy_string(env, user);
    pthread_mutex_lock(&lock);
    replace(&user_id, value);
    pthread_mutex_unlock(&lock);
}

/* The host's way in: a detection report, delivered through the kept callback. false when no open Init. */
JNIEXPORT jboolean JNICALL
Java_com_zalvovan_nmss4wallet_Nmss4WalletHost_report(JNIEnv *env, jclass cls, jint code, jstring desc) {
    (void) cls;
    pthread_mutex_lock(&lock);
    jobject target = callback_target != NULL ? (*env)->NewLocalRef(env, callback_target) : NULL;
    pthread_mutex_unlock(&lock);
    if (target == NULL) return JNI_FALSE;
    jclass target_class = (*env)->GetObjectClass(env, target);
    jmethodID detect = (*env)->GetMethodID(env, target_class, "DetectCallBack", "(ILjava/lang/String;)V");
    if (detect == NULL) return JNI_FALSE;  /* NoSuchMethodError is pending */
    (*env)->CallVoidMethod(env, target, detect, code, desc);
    (*env)->DeleteLocalRef(env, target_class);
    (*env)->DeleteLocalRef(env, target);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

static jstring to_jstring(JNIEnv *env, const char *value) {
    return value == NULL ? NULL : (*env)->NewStringUTF(env, value);
}

JNIEXPORT jstring JNICALL
Java_com_zalvovan_nmss4wallet_Nmss4WalletHost_license(JNIEnv *env, jclass cls) {
    (void) cls;
    pthread_mutex_lock(&lock);
    jstring result = callback_target != NULL ? to_jstring(env, license) : NULL;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_zalvovan_nmss4wallet_Nmss4WalletHost_userId(JNIEnv *env, jclass cls) {
    (void) cls;
    pthread_mutex_lock(&lock);
    jstring result = to_jstring(env, user_id);
    pthread_mutex_unlock(&lock);
    return result;
}
