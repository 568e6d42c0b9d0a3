/*
 * Replacement for libmdklog, the downloader's log sink (outside native code that can't be had).
 * ZenraliaDownloader.Log(level, info, fileName, lineNumber) writes the line, with its file and line
 * number, to standard error.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jboolean JNICALL Java_com_cyveto_zenralia_ZenraliaDownloader_Log(JNIEnv *env, jclass clazz,
		jint level, jstring info, jstring fileName, jint lineNumber) {
	const char *text = info != NULL ? (*env)->GetStringUTFChars(env, info, NULL) : NULL;
	const char *file = fileName != NULL ? (*env)->GetStringUTFChars(env, fileName, NULL) : NULL;
	fprintf(stderr, "[%d] %s (%s:%d)\n", level, text != NULL ? text : "", file != NULL ? file : "?", lineNumber);
	if (text != NULL) {
		(*env)->ReleaseStringUTFChars(env, info, text);
	}
	if (file != NULL) {
		(*env)->ReleaseStringUTFChars(env, fileName, file);
	}
	return JNI_TRUE;
}
