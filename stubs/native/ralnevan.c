/*
 * Stand-in for libralnevan, the SDK's native core. Each of the five native methods of
 * com.ralnevan.android.JNIProxy hands its call to the Java class standin.NativeCore (stubs/),
 * which stands for the native core and the platform servers behind it, and returns its answer.
 */
#include <jni.h>

static jclass core(JNIEnv *env) {
	return (*env)->FindClass(env, "standin/NativeCore");
}

static jstring forward(JNIEnv *env, const char *name, jstring json) {
	jclass cls = core(env);
	if (cls == NULL) {
		return NULL;
	}
	jmethodID m = (*env)->GetStaticMethodID(env, cls, name, "(Ljava/lang/String;)Ljava/lang/String;");
	return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, m, json);
}

JNIEXPORT jstring JNICALL Java_com_ralnevan_android_JNIProxy_callNative(JNIEnv *env, jclass cls, jstring json) {
	return forward(env, "callNative", json);
}

JNIEXPORT jstring JNICALL Java_com_ralnevan_android_JNIProxy_callNativeJPLogin(JNIEnv *env, jclass cls, jstring json) {
	return forward(env, "callNativeJPLogin", json);
}

JNIEXPORT jstring JNICALL Java_com_ralnevan_android_JNIProxy_callNativeCNLogin(JNIEnv *env, jclass cls, jstring json) {
	return forward(env, "callNativeCNLogin", json);
}

JNIEXPORT void JNICALL Java_com_ralnevan_android_JNIProxy_tick(JNIEnv *env, jclass cls) {
	jclass c = core(env);
	if (c != NULL) {
		jmethodID m = (*env)->GetStaticMethodID(env, c, "tick", "()V");
		if (m != NULL) {
			(*env)->CallStaticVoidMethod(env, c, m);
		}
	}
}

JNIEXPORT void JNICALL Java_com_ralnevan_android_JNIProxy_sendSocialAPIRequest(JNIEnv *env, jclass cls, jstring json) {
	jclass c = core(env);
	if (c != NULL) {
		jmethodID m = (*env)->GetStaticMethodID(env, c, "sendSocialAPIRequest", "(Ljava/lang/String;)V");
		if (m != NULL) {
			(*env)->CallStaticVoidMethod(env, c, m, json);
		}
	}
}
