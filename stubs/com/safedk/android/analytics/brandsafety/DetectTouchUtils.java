/* Stand-in for SafeDK's DetectTouchUtils (no served package): counts the touches an SDK's views get. */
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;

public final class DetectTouchUtils {
    private static final Map<String, Integer> touches = new HashMap<>();

    public static synchronized void activityOnTouch(String sdkPackage, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touches.merge(sdkPackage, 1, Integer::sum);
        }
    }

    public static synchronized int touchCount(String sdkPackage) {
        return touches.getOrDefault(sdkPackage, 0);
    }
}
