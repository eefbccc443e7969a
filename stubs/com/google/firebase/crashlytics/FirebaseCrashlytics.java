/*
 * Keeps reported keys, logs and exceptions in public memory fields; unlike Crashlytics,
 * sendUnsentReports uploads nothing, only logging a count.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the crash reporting service, which is not served and not rebuilt here: it keeps
 * what the app hands it, in memory, and logs it; sending reports sends nothing.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "CrashReports";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public final Map<String, String> customKeys = new LinkedHashMap<>();
    public final List<String> logs = new ArrayList<>();
    public final List<Throwable> exceptions = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void log(String message) {
        logs.add(message);
        Log.d(TAG, message);
    }

    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
        Log.w(TAG, "recorded", throwable);
    }

    public void sendUnsentReports() {
        Log.i(TAG, "nothing is sent: " + exceptions.size() + " reports stay here");
    }
}
