/*
 * Wraps android.util.Log behind two static switches: nothing is logged unless ENABLE is true, and
 * VERBOSE adds the file, line and method of the calling code. To find that location, verbose calls
 * create an Exception and read its stack trace. In that trace, index 1 is the method that called
 * into this class and index 2 is that method's caller.
 */
package com.zenledex.lib.mqtt;

import android.util.Log;

public class MqttTrace {

    /**
     * Public and mutable, so code can also assign the tag directly, skipping setTag's null check.
     */
    public static String TAG = "ZenledexMqtt";
    public static boolean ENABLE = false;
    public static boolean VERBOSE = false;

    public static void setTag(String tag) {
        if(tag != null) {
            TAG = tag;
        }
    }

    public static String getTag() {
        return TAG;
    }

    public static void setEnable(boolean enable) {
        ENABLE = enable;
    }

    public static void setVerbose(boolean verbose) {
        VERBOSE = verbose;
    }

    /**
     * With VERBOSE on, logs both levels of the stack, for example [A.java, 12] a() --> [B.java,
     * 34] b() - text, where b() called h and a() called b(). With VERBOSE off, it falls back to a
     * plain d(TAG, log).
     */
    public static void h(final String log) {
        if(ENABLE) {
            if(VERBOSE) {
                Exception e = new Exception();
                StackTraceElement callee = e.getStackTrace()[1];
                StackTraceElement caller = e.getStackTrace()[2];
                Log.d(TAG, String.format("[%s, %d] %s() --> [%s, %d] %s() - %s",
                        caller.getFileName(), caller.getLineNumber(), caller.getMethodName(),
                        callee.getFileName(), callee.getLineNumber(), callee.getMethodName(), log));
            } else {
                d(TAG, log);
            }
        }
    }

    /**
     * Logs only when both switches are true; otherwise the call does nothing.
     */
    public static void h() {
        if(ENABLE && VERBOSE) {
            Exception e = new Exception();
            StackTraceElement callee = e.getStackTrace()[1];
            StackTraceElement caller = e.getStackTrace()[2];
            Log.d(TAG, String.format("[%s, %d] %s() --> [%s, %d] %s()",
                    caller.getFileName(), caller.getLineNumber(), caller.getMethodName(),
                    callee.getFileName(), callee.getLineNumber(), callee.getMethodName()));
        }
    }

    /**
     * Marks entry into the calling method as [B.java, 34] b(), and only when ENABLE and VERBOSE
     * are both true.
     */
    public static void d() {
        if(ENABLE && VERBOSE) {
            Exception e = new Exception();
            StackTraceElement callee = e.getStackTrace()[1];
            Log.d(TAG, String.format("[%s, %d] %s()",
                    callee.getFileName(), callee.getLineNumber(), callee.getMethodName()));
        }
    }

    public static void d(final String log) {
        if(ENABLE) {
            if(VERBOSE) {
                Exception e = new Exception();
                StackTraceElement callee = e.getStackTrace()[1];
                Log.d(TAG, String.format("[%s, %d] %s() - %s",
                        callee.getFileName(), callee.getLineNumber(), callee.getMethodName(), log));
            } else {
                d(TAG, log);
            }
        }
    }

    /**
     * Checks ENABLE itself, so direct calls with a custom tag are suppressed as well. VERBOSE has
     * no effect here.
     */
    public static void d(String tag, final String log) {
        if(ENABLE) {
            Log.d(tag, log);
        }
    }

    /**
     * Same as d(String), but logs at error level through Log.e.
     */
    public static void e(final String log) {
        if(ENABLE) {
            if(VERBOSE) {
                Exception e = new Exception();
                StackTraceElement callee = e.getStackTrace()[1];
                Log.e(TAG, String.format("[%s, %d] %s() - %s",
                        callee.getFileName(), callee.getLineNumber(), callee.getMethodName(), log));
            } else {
                e(TAG, log);
            }
        }
    }

    public static void e(String tag, final String log) {
        if(ENABLE) {
            Log.e(tag, log);
        }
    }

}
