/*
 * Static wrappers that write a message to the Android log under one fixed tag, at debug, warning
 * or error level.
 */
package com.cyveto.zenralia;

import android.util.Log;

/**
 * Log entry points of the input part.
 */
public class ZenraliaSDK {

	private static final String TAG = "ZenraliaSDK";

	public static void LogTrace(String info) {
		Log.d(TAG, info);
	}

	public static void LogWarning(String info) {
		Log.w(TAG, info);
	}

	public static void LogError(String info) {
		Log.e(TAG, info);
	}
}
