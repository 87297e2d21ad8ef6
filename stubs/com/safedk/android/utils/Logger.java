/* Stand-in for SafeDK's Logger (no served package): writes the message to logcat. */
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
