package com.jallera.bluechen.rhino_app.util;

import android.util.Log;

/**
 * The app's logger: every call goes to android.util.Log with the same tag and message.
 */
public class MLog {

    /**
     * Each method passes straight to the matching android.util.Log level; nothing is filtered
     * here.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * The throwable goes to Log.e, so its stack trace is printed under the message.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
