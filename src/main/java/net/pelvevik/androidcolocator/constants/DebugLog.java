package net.pelvevik.androidcolocator.constants;

import android.util.Log;

/**
 * Logs the method that calls it, with its class and line, under the COLO tag.
 */
public final class DebugLog {

    private DebugLog() {
    }

    public static void v() {
        Log.v(ConfigKey.COLO_TAG.toString(), caller());
    }

    public static void log() {
        Log.d(ConfigKey.COLO_TAG.toString(), caller());
    }

    public static void logError() {
        Log.e(ConfigKey.COLO_TAG.toString(), caller());
    }

    // Frame 0 is getStackTrace, 1 this method, 2 the public method above, 3 its caller.
    private static String caller() {
        StackTraceElement frame = Thread.currentThread().getStackTrace()[3];
        return frame.getClassName() + "." + frame.getMethodName() + ":" + frame.getLineNumber();
    }
}
