// Stand-in for Firebase Analytics: not the real library. Nothing is sent anywhere: while collection is
// enabled, each event is written to Logcat (tag "FirebaseAnalytics") with its parameters.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    /**
     * Back to true on each process start, whereas Firebase keeps this setting across app runs.
     */
    private volatile boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Names and parameters go unchecked, while Firebase drops events with invalid or reserved
        // names.
        if (!collectionEnabled) {
            return;
        }
        StringBuilder text = new StringBuilder("event ").append(name);
        if (params != null) {
            text.append(" {");
            boolean first = true;
            for (String key : params.keySet()) {
                text.append(first ? "" : ", ").append(key).append('=').append(params.get(key));
                first = false;
            }
            text.append('}');
        }
        Log.i(TAG, text.toString());
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "analytics collection " + (enabled ? "enabled" : "disabled"));
    }
}
