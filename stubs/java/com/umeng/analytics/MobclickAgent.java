/*
 * Stand-in for the analytics service's client, which no registry here serves: an event is
 * written to the log instead of being sent.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public static void onEvent(Context context, String eventId) {
        Log.i("MobclickAgent", eventId);
    }
}
