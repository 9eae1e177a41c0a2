// Stand-in for Firebase Analytics (an analytics service): logged events go to logcat only.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) { return INSTANCE; }

    /**
     * Events are only written to logcat here; the real library sends them to the analytics
     * service.
     */
    public void logEvent(String name, Bundle params) { Log.i("FirebaseAnalytics", name + " " + params); }

    public static class Param {
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
        public static final String CONTENT = "content";
    }

    public static class Event {
        public static final String VIEW_ITEM = "view_item";
    }
}
