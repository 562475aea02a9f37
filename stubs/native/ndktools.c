/*
 * Stand-in for libndktools, the carrier billing SDK's native helper that
 * com.bralenix.tools.NativeMethod loads. It answers each native method NativeMethod declares:
 * - the server URLs point at the stand-in carrier billing server (standin.CarrierBillingServer)
 *   under the host name carrierpay.test (stubs/hosts), at the stand-in server's port;
 * - the request "encryptions" are plain and keyless: the IMSI as hex text of its bytes, the check
 *   and pay fields joined with '+' (a null as "null"), which the Java side then hashes with SHA-1.
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o target/libndktools.so stubs/native/ndktools.c
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define HOST "carrierpay.test"

/* http://carrierpay.test:PORT + path, the port from standin.StandInServer. */
static jstring url(JNIEnv *env, const char *path) {
	jclass server = (*env)->FindClass(env, "standin/StandInServer");
	if (server == NULL) {
		return NULL;
	}
	jmethodID m = (*env)->GetStaticMethodID(env, server, "url", "(Ljava/lang/String;)Ljava/lang/String;");
	if (m == NULL) {
		return NULL;
	}
	jstring base = (jstring) (*env)->CallStaticObjectMethod(env, server, m, (*env)->NewStringUTF(env, HOST));
	if (base == NULL || (*env)->ExceptionCheck(env)) {
		return NULL;
	}
	const char *b = (*env)->GetStringUTFChars(env, base, NULL);
	char *all = malloc(strlen(b) + strlen(path) + 1);
	strcpy(all, b);
	strcat(all, path);
	(*env)->ReleaseStringUTFChars(env, base, b);
	jstring result = (*env)->NewStringUTF(env, all);
	free(all);
	return result;
}

/* The bytes of s as lower-case hex text; NULL for NULL. */
static jstring hex(JNIEnv *env, jstring s) {
	static const char digits[] = "0123456789abcdef";
	if (s == NULL) {
		return NULL;
	}
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	size_t n = strlen(c);
	char *out = malloc(2 * n + 1);
	for (size_t i = 0; i < n; i++) {
		out[2 * i] = digits[((unsigned char) c[i]) >> 4];
		out[2 * i + 1] = digits[((unsigned char) c[i]) & 15];
	}
	out[2 * n] = '\0';
	(*env)->ReleaseStringUTFChars(env, s, c);
	jstring result = (*env)->NewStringUTF(env, out);
	free(out);
	return result;
}

/* The n strings joined with '+', a NULL written as "null". */
static jstring join(JNIEnv *env, jstring *parts, int n) {
	size_t len = 1;
	for (int i = 0; i < n; i++) {
		len += (parts[i] == NULL ? 4 : (size_t) (*env)->GetStringUTFLength(env, parts[i])) + 1;
	}
	char *out = malloc(len);
	out[0] = '\0';
	for (int i = 0; i < n; i++) {
		if (i > 0) {
			strcat(out, "+");
		}
		if (parts[i] == NULL) {
			strcat(out, "null");
		} else {
			const char *c = (*env)->GetStringUTFChars(env, parts[i], NULL);
			strcat(out, c);
			(*env)->ReleaseStringUTFChars(env, parts[i], c);
		}
	}
	jstring result = (*env)->NewStringUTF(env, out);
	free(out);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_bralenix_tools_NativeMethod_getDesiEncrypt(JNIEnv *env, jobject self, jstring imsi) {
	return hex(env, imsi);
}

JNIEXPORT jstring JNICALL Java_com_bralenix_tools_NativeMethod_getCheckEncrypt(JNIEnv *env, jobject self,
		jstring s1, jstring s2, jstring s3, jstring s4, jstring s5, jstring s6, jstring s7) {
	jstring parts[] = { s1, s2, s3, s4, s5, s6, s7 };
	return join(env, parts, 7);
}

JNIEXPORT jstring JNICALL Java_com_bralenix_tools_NativeMethod_getPayEnctypt(JNIEnv *env, jobject self,
		jstring s1, jstring s2, jstring s3, jstring s4, jstring s5, jstring s6, jstring s7, jstring s8, jstring s9,
		jstring s10) {
	jstring parts[] = { s1, s2, s3, s4, s5, s6, s7, s8, s9, s10 };
	return join(env, parts, 10);
}

JNIEXPORT jstring JNICALL Java_com_bralenix_tools_NativeMethod_getSecurityUrl(JNIEnv *env, jobject self) {
	return url(env, "/security");
}

JNIEXPORT jstring JNICALL Java_com_bralenix_tools_NativeMethod_getPostUrl(JNIEnv *env, jobject self) {
	return url(env, "/appCheck");
}
