/*
 * Shared scheduler whose MainThreadIO posts and cancels delayed Runnables on the main looper
 * through one Handler.
 */
package com.yy.mobile.framework.revenuesdk.baseapi.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * desc:线程调度，mainThreadIO()投递到主线程
 */
public class ThreadPool {
    private static final ThreadPool DEFAULT = new ThreadPool();

    private final MainThreadIO mainThreadIO = new MainThreadIO();

    public static ThreadPool getDefault() {
        return DEFAULT;
    }

    public MainThreadIO mainThreadIO() {
        return mainThreadIO;
    }

    public static class MainThreadIO {
        private final Handler handler = new Handler(Looper.getMainLooper());

        public void postDelay(Runnable task, long delayMillis) {
            handler.postDelayed(task, delayMillis);
        }

        public void removeCallback(Runnable task) {
            // Cancels pending posts of that same Runnable object, so callers must keep the
            // instance they posted.
            handler.removeCallbacks(task);
        }
    }
}
