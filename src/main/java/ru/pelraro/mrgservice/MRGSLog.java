package ru.pelraro.mrgservice;

import android.util.Log;

/**
 * The SDK's log, on android.util.Log under one tag.
 */
public class MRGSLog {
    private static final String TAG = "MRGS";

    /**
     * Logs the name of the calling method.
     */
    public static void function() {
        function(false);
    }

    /**
     * Logs the name of the calling method; important calls are logged at info level.
     */
    public static void function(boolean important) {
        StackTraceElement caller = null;
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            caller = element;
            if (!element.getClassName().equals(MRGSLog.class.getName())) {
                break;
            }
        }
        String text = caller.getClassName() + "." + caller.getMethodName();
        if (important) {
            Log.i(TAG, text);
        } else {
            Log.d(TAG, text);
        }
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }

    /**
     * Verbose log of payment data.
     */
    public static void vp(String message) {
        Log.v(TAG, "[payment] " + message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
