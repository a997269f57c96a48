package com.ay.clifnee.utils;

import android.util.Log;

// Log helpers over android.util.Log; the tag may be null.
public class Glog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * The recorder logs the IOExceptions it catches here and carries on.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
