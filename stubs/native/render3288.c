/*
 * Stand-in for the renderer behind com.cyveto.zenralia.ZenraliaSDK3288 (a renderer, not rebuilt
 * here; on the device the host loads it). RenderInit keeps the size and copies of the buffer,
 * texture and FOV arrays it is given and refuses a size that is not positive. RenderFrame and
 * RenderAndroidGUI draw nothing: each prints one line with the frame count and the quaternion values.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static int width, height, mode;
static jint *buffers, *textures;
static jfloat *fovColors, *fovDises;
static jfloat quaternion[4];
static long frames;

static void *keep(JNIEnv *env, jarray array, size_t itemSize, void *old) {
	free(old);
	if (array == NULL) {
		return NULL;
	}
	jsize length = (*env)->GetArrayLength(env, array);
	void *copy = malloc(length * itemSize + 1);
	if (itemSize == sizeof(jint)) {
		(*env)->GetIntArrayRegion(env, (jintArray) array, 0, length, copy);
	} else {
		(*env)->GetFloatArrayRegion(env, (jfloatArray) array, 0, length, copy);
	}
	return copy;
}

JNIEXPORT void JNICALL Java_com_cyveto_zenralia_ZenraliaSDK3288_RenderInit(JNIEnv *env, jclass clazz, jint w, jint h,
		jintArray buffersArray, jintArray texturesArray, jint renderMode, jfloatArray colors, jfloatArray dises) {
	if (w <= 0 || h <= 0) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "size must be positive");
		return;
	}
	width = w;
	height = h;
	mode = renderMode;
	buffers = keep(env, buffersArray, sizeof(jint), buffers);
	textures = keep(env, texturesArray, sizeof(jint), textures);
	fovColors = keep(env, colors, sizeof(jfloat), fovColors);
	fovDises = keep(env, dises, sizeof(jfloat), fovDises);
	frames = 0;
	printf("render3288: init %dx%d mode %d\n", width, height, mode);
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_cyveto_zenralia_ZenraliaSDK3288_RenderFrame(JNIEnv *env, jclass clazz, jfloatArray quaterniones) {
	jsize length = quaterniones != NULL ? (*env)->GetArrayLength(env, quaterniones) : 0;
	if (length > 0) {
		(*env)->GetFloatArrayRegion(env, quaterniones, 0, length < 4 ? length : 4, quaternion);
	}
	printf("render3288: frame %ld quaternion %g %g %g %g\n", ++frames, quaternion[0], quaternion[1], quaternion[2], quaternion[3]);
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_cyveto_zenralia_ZenraliaSDK3288_RenderAndroidGUI(JNIEnv *env, jclass clazz) {
	printf("render3288: GUI after frame %ld quaternion %g %g %g %g\n", frames, quaternion[0], quaternion[1], quaternion[2], quaternion[3]);
	fflush(stdout);
}
