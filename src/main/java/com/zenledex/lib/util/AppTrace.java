/*
 * Wraps android.util.Log behind global switches: nothing is logged unless ENABLE is set. With
 * VERBOSE also set, the one-argument calls prefix the message with the calling file, line and
 * method, taken from a fresh exception's stack trace. The tag and both switches are static, so one
 * setting applies to every caller in the process.
 */
package com.zenledex.lib.util;

import android.util.Log;

public class AppTrace {

	/**
	 * Can be changed at run time through setTag, which ignores null.
	 */
	public static String TAG = "ZenledexAppl";
	public static boolean ENABLE = false;
	public static boolean VERBOSE = false;

	public static void setTag(String tag) {
		if (tag != null) {
			TAG = tag;
		}
	}

	public static String getTag() {
		return TAG;
	}

	public static void setEnable(boolean flag) {
		ENABLE = flag;
	}

	public static void setVerbose(boolean flag) {
		VERBOSE = flag;
	}

	/**
	 * Index 1 of the stack is the method that called h, and index 2 is that method's caller, so a
	 * verbose line reads "[caller file, line] method() --> [file, line] method() - message".
	 */
	public static void h(String message) {
		if (ENABLE) {
			if (VERBOSE) {
				Exception ex = new Exception();
				StackTraceElement currentTrace = ex.getStackTrace()[1];
				StackTraceElement prevTrace = ex.getStackTrace()[2];
				Log.d(TAG, String.format(
						"[%s, %d] %s() --> [%s, %d] %s() - %s",
						prevTrace.getFileName(), prevTrace.getLineNumber(),
						prevTrace.getMethodName(), currentTrace.getFileName(),
						currentTrace.getLineNumber(),
						currentTrace.getMethodName(), message));
			} else {
				d(TAG, message);
			}
		}
	}

	/**
	 * The message-less h and d log only in verbose mode; with ENABLE alone they print nothing.
	 */
	public static void h() {
		if (ENABLE && VERBOSE) {
			Exception ex = new Exception();
			StackTraceElement currentTrace = ex.getStackTrace()[1];
			StackTraceElement prevTrace = ex.getStackTrace()[2];
			Log.d(TAG, String.format("[%s, %d] %s() --> [%s, %d] %s()",
					prevTrace.getFileName(), prevTrace.getLineNumber(),
					prevTrace.getMethodName(), currentTrace.getFileName(),
					currentTrace.getLineNumber(), currentTrace.getMethodName()));
		}
	}

	public static void d() {
		if (ENABLE && VERBOSE) {
			Exception ex = new Exception();
			StackTraceElement currentTrace = ex.getStackTrace()[1];

			Log.d(TAG,
					String.format("[%s, %d] %s()", currentTrace.getFileName(),
							currentTrace.getLineNumber(),
							currentTrace.getMethodName()));
		}
	}

	public static void d(String message) {
		if (ENABLE) {
			if (VERBOSE) {
				Exception ex = new Exception();
				StackTraceElement currentTrace = ex.getStackTrace()[1];

				Log.d(TAG, String.format("[%s, %d] %s() - %s",
						currentTrace.getFileName(),
						currentTrace.getLineNumber(),
						currentTrace.getMethodName(), message));
			} else {
				// Without VERBOSE, the message goes out plain under the current TAG.
				d(TAG, message);
			}
		}
	}

	/**
	 * The two-argument forms skip the verbose prefix and use the given tag, still gated by ENABLE.
	 */
	public static void d(String tag, String message) {
		if (ENABLE) {
			Log.d(tag, message);
		}
	}

	public static void e(String message) {
		if (ENABLE) {
			if (VERBOSE) {
				Exception ex = new Exception();
				StackTraceElement currentTrace = ex.getStackTrace()[1];

				Log.e(TAG, String.format("[%s, %d] %s() - %s",
						currentTrace.getFileName(),
						currentTrace.getLineNumber(),
						currentTrace.getMethodName(), message));
			} else {
				e(TAG, message);
			}
		}
	}

	public static void e(String tag, String message) {
		if (ENABLE) {
			Log.e(tag, message);
		}
	}
}
