/* Stand-in for CleverTap's ActivityLifecycleCallback (no served package): registers for the app's
 * activity lifecycle and keeps the activity that resumed last. */
package com.clevertap.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class ActivityLifecycleCallback {
    private static Activity currentActivity;

    /**
     * Unlike CleverTap's, which passes each lifecycle event on to its SDK, this stub only tracks
     * the activity last resumed.
     */
    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) { currentActivity = activity; }
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) currentActivity = null;
            }
        });
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }
}
