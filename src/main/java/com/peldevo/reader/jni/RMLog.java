/*
 * Passes four log levels straight to android.util.Log with the same tag and message; nothing is
 * filtered or formatted here.
 */
package com.peldevo.reader.jni;

import android.util.Log;

/**
 * Data Logics RMLog class. Logging for the reader and its JNI classes, written to the Android log.
 */
public final class RMLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}
}
