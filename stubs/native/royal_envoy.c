/*
 * Stand-in for the game's native engine and renderer (libroyal-envoy.so), which are not part of
 * this source: every native method of Native and GameSurfaceView.Renderer writes one line with
 * its name and arguments to stderr, and does nothing more. libgnustl_shared.so and libopenal.so
 * are built empty beside it.
 */
#include <jni.h>
#include <stdio.h>

#define NATIVE(name) JNICALL Java_com_sylarix_royalenvoy_Native_##name
#define RENDERER(name) JNICALL Java_com_sylarix_royalenvoy_GameSurfaceView_00024Renderer_##name

/* Copies a Java string, or "null", into buf and returns buf, so that calls can stand among fprintf's arguments. */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
	if (s == NULL)
		return "null";
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buf;
}

#define B(x) ((x) ? "true" : "false")

JNIEXPORT void NATIVE(nativeInitialize)(JNIEnv *env, jclass c, jstring dataPath, jstring mainPath, jstring mainPrefix, jstring patchPath, jstring patchPrefix)
{
	char a[1024], b[1024], d[1024], e[1024], f[1024];
	fprintf(stderr, "nativeInitialize(%s, %s, %s, %s, %s)\n", str(env, dataPath, a, sizeof a), str(env, mainPath, b, sizeof b),
			str(env, mainPrefix, d, sizeof d), str(env, patchPath, e, sizeof e), str(env, patchPrefix, f, sizeof f));
}

JNIEXPORT void NATIVE(nativeEnableGameCircle)(JNIEnv *env, jclass c) { fprintf(stderr, "nativeEnableGameCircle()\n"); }
JNIEXPORT void NATIVE(nativeBackPressed)(JNIEnv *env, jclass c) { fprintf(stderr, "nativeBackPressed()\n"); }
JNIEXPORT void NATIVE(nativeResume)(JNIEnv *env, jclass c) { fprintf(stderr, "nativeResume()\n"); }
JNIEXPORT void NATIVE(nativePause)(JNIEnv *env, jclass c) { fprintf(stderr, "nativePause()\n"); }
JNIEXPORT void NATIVE(nativeClipFinished)(JNIEnv *env, jclass c) { fprintf(stderr, "nativeClipFinished()\n"); }
JNIEXPORT void NATIVE(nativeRatingNotificationOpened)(JNIEnv *env, jclass c) { fprintf(stderr, "nativeRatingNotificationOpened()\n"); }
JNIEXPORT void NATIVE(nativeRatingNotificationCanceled)(JNIEnv *env, jclass c, jboolean isDisabled) { fprintf(stderr, "nativeRatingNotificationCanceled(%s)\n", B(isDisabled)); }
JNIEXPORT void NATIVE(nativeMpgPageOpened)(JNIEnv *env, jclass c) { fprintf(stderr, "nativeMpgPageOpened()\n"); }

JNIEXPORT void NATIVE(nativeCheckMarketing)(JNIEnv *env, jclass c, jstring updateDate, jboolean hasNew, jstring first, jstring message, jstring inapp, jint discount, jboolean hasTrial, jstring full)
{
	char a[1024], b[1024], d[1024], e[1024], f[1024];
	fprintf(stderr, "nativeCheckMarketing(%s, %s, %s, %s, %s, %d, %s, %s)\n", str(env, updateDate, a, sizeof a), B(hasNew), str(env, first, b, sizeof b),
			str(env, message, d, sizeof d), str(env, inapp, e, sizeof e), (int) discount, B(hasTrial), str(env, full, f, sizeof f));
}

JNIEXPORT void NATIVE(nativeCheckPurchasing)(JNIEnv *env, jclass c, jboolean isFull) { fprintf(stderr, "nativeCheckPurchasing(%s)\n", B(isFull)); }
JNIEXPORT void NATIVE(nativeEnterPressed)(JNIEnv *env, jclass c) { fprintf(stderr, "nativeEnterPressed()\n"); }
JNIEXPORT void NATIVE(nativeDeletePressed)(JNIEnv *env, jclass c) { fprintf(stderr, "nativeDeletePressed()\n"); }

JNIEXPORT void NATIVE(nativeKeyPressed)(JNIEnv *env, jclass c, jstring unicodeChar)
{
	char a[1024];
	fprintf(stderr, "nativeKeyPressed(%s)\n", str(env, unicodeChar, a, sizeof a));
}

JNIEXPORT void NATIVE(nativeTouchDown)(JNIEnv *env, jclass c, jfloat x, jfloat y) { fprintf(stderr, "nativeTouchDown(%.1f, %.1f)\n", x, y); }
JNIEXPORT void NATIVE(nativeTouchMove)(JNIEnv *env, jclass c, jfloat x, jfloat y) { fprintf(stderr, "nativeTouchMove(%.1f, %.1f)\n", x, y); }
JNIEXPORT void NATIVE(nativeTouchUp)(JNIEnv *env, jclass c, jfloat x, jfloat y) { fprintf(stderr, "nativeTouchUp(%.1f, %.1f)\n", x, y); }

JNIEXPORT void RENDERER(nativeReinitializeGraphicsResources)(JNIEnv *env, jclass c) { fprintf(stderr, "nativeReinitializeGraphicsResources()\n"); }
JNIEXPORT void RENDERER(nativeResize)(JNIEnv *env, jclass c, jint width, jint height) { fprintf(stderr, "nativeResize(%d, %d)\n", (int) width, (int) height); }
JNIEXPORT void RENDERER(nativeRender)(JNIEnv *env, jclass c) { fprintf(stderr, "nativeRender()\n"); }
