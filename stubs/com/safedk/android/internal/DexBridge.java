/* Stand-in for SafeDK's DexBridge (no served package): records that the app's onCreate began. */
package com.safedk.android.internal;

import android.app.Application;

public final class DexBridge {
    private static Application application;

    public static void appClassOnCreateBefore(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}
