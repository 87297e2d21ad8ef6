/* Stand-in for CleverTap's React module (no served package): keeps the deep link the app opened with. */
package com.clevertap.react;

import android.net.Uri;

public final class CleverTapModule {
    private static Uri initialUri;

    public static void setInitialUri(Uri uri) {
        initialUri = uri;
    }

    public static Uri getInitialUri() {
        return initialUri;
    }
}
