package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Records the app's analytics events. No analytics service is part of this app, so each event is
 * written to the log.
 */
public class GOMetricsManager {

    static final String TAG = "GOMetrics";

    private static GOMetricsManager instance;

    public static synchronized GOMetricsManager from(final Context context) {
        if (instance == null) {
            instance = new GOMetricsManager();
        }
        return instance;
    }

    public void sendUserEvent(final String name, final Bundle params) {
        Log.i(TAG, "user event " + name + " " + params);
    }

    public void sendEvent(final String category, final String action, final String label, final Long value) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label + (value == null ? "" : "/" + value));
    }
}
