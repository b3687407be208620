package com.pelvador.logmanager;

import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the maker's analytics reporter: it only writes each event to the log.
 */
public class LogReporter {
    private static final String TAG = "LogReporter";
    private static LogReporter sInstance;

    public static synchronized LogReporter getInstance() {
        if (sInstance == null) {
            sInstance = new LogReporter();
        }
        return sInstance;
    }

    public void onCollection(String key, JSONObject params) {
        Log.i(TAG, key + " " + params);
    }
}
