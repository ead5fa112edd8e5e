/*
 * Forwards log calls to android.util.Log under the caller's tag; only info formats, using an
 * English locale so numbers don't follow the device locale.
 */
package com.yy.mobile.framework.revenuesdk.baseapi.log;

import android.util.Log;

import java.util.Locale;

/**
 * desc:SDK的日志输出
 */
public class RLog {
    /**
     * The format is applied only when arguments are given, so a message holding a '%' with no
     * arguments is logged as it stands.
     */
    public static void info(String tag, String format, Object... args) {
        Log.i(tag, args == null || args.length == 0 ? format : String.format(Locale.ENGLISH, format, args));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        // Log appends the throwable's stack trace after the message.
        Log.e(tag, msg, throwable);
    }
}
