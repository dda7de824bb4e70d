/*
 * Wraps android.util.Log behind process-wide switches: nothing is logged unless ENABLE is true.
 * When VERBOSE is also true, the message gets a prefix of file, line and method read from a new
 * Exception's stack trace. Index 1 is the code that called Trace and index 2 is its caller, which
 * holds only because each method creates the Exception itself. The static fields are shared by
 * every caller, so setTag, setEnable and setVerbose change all output.
 */
package com.zenledex.lib.util;

import android.util.Log;

public class Trace {
	public static String TAG = "ZenledexAppl";
    public static boolean ENABLE = false;
	public static boolean VERBOSE = false;

    /**
     * A null tag is ignored and the previous tag is kept.
     */
    public static void setTag(String value) {
        if (value != null) {
            TAG = value;
        }
    }
    public static String getTag() {
        return TAG;
    }

    public static void setEnable(boolean value) {
		ENABLE = value;
	}
	public static void setVerbose(boolean value) {
		VERBOSE = value;
	}
	
	/**
	 * In verbose mode it logs both the caller and the caller's caller; otherwise it logs msg
	 * plainly under TAG.
	 */
	public static void h(String msg) {
		if (ENABLE) {
			if (VERBOSE) {
				Exception ex = new Exception();
				StackTraceElement currentLoc = ex.getStackTrace()[1];
				StackTraceElement prevLoc = ex.getStackTrace()[2];
				String logMsg = String.format("[%s, %d] %s() --> [%s, %d] %s() - %s", 
						prevLoc.getFileName(), prevLoc.getLineNumber(), prevLoc.getMethodName(),
						currentLoc.getFileName(), currentLoc.getLineNumber(), currentLoc.getMethodName(),
						msg);
				Log.d(TAG, logMsg);
			} else {
				d(TAG, msg);
			}
		}
	}			
	/**
	 * Logs nothing unless both switches are on, because there is no message to fall back to.
	 */
	public static void h() {
		if (ENABLE && VERBOSE) {
			Exception ex = new Exception();
			StackTraceElement currentLoc = ex.getStackTrace()[1];
			StackTraceElement prevLoc = ex.getStackTrace()[2];
			String logMsg = String.format("[%s, %d] %s() --> [%s, %d] %s()", 
					prevLoc.getFileName(), prevLoc.getLineNumber(), prevLoc.getMethodName(),
					currentLoc.getFileName(), currentLoc.getLineNumber(), currentLoc.getMethodName());
			Log.d(TAG, logMsg);
		}		
	}
	
	public static void d() {
		if (ENABLE && VERBOSE) {
			Exception ex = new Exception();
			StackTraceElement currentLoc = ex.getStackTrace()[1];
			String logMsg = String.format("[%s, %d] %s()",
					currentLoc.getFileName(), currentLoc.getLineNumber(), currentLoc.getMethodName());
			Log.d(TAG, logMsg);
		}
	}
	
	public static void d(String msg) {
		if (ENABLE) {
			if (VERBOSE) {
				Exception ex = new Exception();
				StackTraceElement currentLoc = ex.getStackTrace()[1];
				String logMsg = String.format("[%s, %d] %s() - %s",
						currentLoc.getFileName(), currentLoc.getLineNumber(), currentLoc.getMethodName(),
						msg);
				Log.d(TAG, logMsg);
			} else {
				d(TAG, msg);
			}
		}
	}

	/**
	 * Checks only ENABLE, so the explicit tag is used and no location is added, even in verbose
	 * mode.
	 */
	public static void d(String tag, String msg) {
		if (ENABLE) {
			Log.d(tag, msg);
		}
	}
	public static void e(String msg) {
		if (ENABLE) {
			if (VERBOSE) {
				Exception ex = new Exception();
				StackTraceElement currentLoc = ex.getStackTrace()[1];
				String logMsg = String.format("[%s, %d] %s() - %s",
						currentLoc.getFileName(), currentLoc.getLineNumber(), currentLoc.getMethodName(),
						msg);
				Log.e(TAG, logMsg);
			} else {
				e(TAG, msg);
			}
		}
	}
	/**
	 * Same as d(tag, msg) but at error level.
	 */
	public static void e(String tag, String msg) {
		if (ENABLE) {
			Log.e(tag, msg);
		}
	}

}
