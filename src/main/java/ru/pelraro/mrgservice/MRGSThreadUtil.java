package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the SDK's background thread, one task after another, or on the UI thread.
 */
public class MRGSThreadUtil {
    private static final ExecutorService background = Executors.newSingleThreadExecutor();

    public static void invokeInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    public static void invokeInUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
