package com.pelvador.logmanager;

import android.util.Log;

/**
 * Stand-in for the maker's core SDK: its log wrapper.
 */
public class L {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
