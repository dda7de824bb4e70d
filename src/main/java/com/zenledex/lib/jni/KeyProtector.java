package com.zenledex.lib.jni;

/**
 * This is a simple JNI wrapper class that returns key value in the native library.
 */
public class KeyProtector {
    static {
        // Loads the native library the first time this class is used.
        System.loadLibrary("KeyProtector");
    }

    public static native String getProtectedKey(String caller, int compare);
}
