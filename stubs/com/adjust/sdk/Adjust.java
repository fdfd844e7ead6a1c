// Stand-in for the Adjust SDK: no attribution service is reached; each call is written to the log under the tag "Adjust".
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    static final String TAG = "Adjust";

    public static void onCreate(AdjustConfig config) {
        Log.i(TAG, "onCreate appToken=" + config.appToken + " environment=" + config.environment
                + " logLevel=" + config.logLevel);
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "trackEvent " + event.eventToken
                + (event.currency != null ? " revenue=" + event.revenue + " " + event.currency : ""));
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }
}
