/*
 * Wraps android.util.Log so that a level logs only when the debug switch is on, the configured
 * level admits it, and the content is non-null. A null message is dropped instead of being passed
 * to Log.
 */
package com.norvario.bld.utils;

import android.util.Log;

public class YLog {

    private static final boolean IS_DEBUG = true;

    /**
     * Higher numbers are more verbose: a call logs when LOG_LEVEL is at least its level, so 5
     * admits all five levels and 1 would admit errors only.
     */
    private static final int LOG_LEVEL = 5;

    private static final int DEBUG = 4;

    private static final int ERROR = 1;

    private static final int INFO = 3;

    private static final int VERBOSE = 5;

    private static final int WARN = 2;

    public static void v(String tag, String content) {
        if (IS_DEBUG && LOG_LEVEL >= VERBOSE && content != null) {
            Log.v(tag, content);
        }
    }

    public static void d(String tag, String content) {
        if (IS_DEBUG && LOG_LEVEL >= DEBUG && content != null) {
            Log.d(tag, content);
        }
    }

    public static void i(String tag, String content) {
        if (IS_DEBUG && LOG_LEVEL >= INFO && content != null) {
            Log.i(tag, content);
        }
    }

    public static void w(String tag, String content) {
        if (IS_DEBUG && LOG_LEVEL >= WARN && content != null) {
            Log.w(tag, content);
        }
    }

    public static void e(String tag, String content) {
        if (IS_DEBUG && LOG_LEVEL >= ERROR && content != null) {
            Log.e(tag, content);
        }
    }

}
