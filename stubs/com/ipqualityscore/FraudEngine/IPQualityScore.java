/* Stand-in for IPQualityScore's SDK entry point (no served package): holds the app key and the
 * activity that MobileTracker checks. */
package com.ipqualityscore.FraudEngine;

import android.app.Activity;

import com.ipqualityscore.FraudEngine.Utilities.IPQualityScoreException;

public final class IPQualityScore {
    private static final IPQualityScore instance = new IPQualityScore();
    private String appKey;
    private Activity activity;

    public static IPQualityScore getInstance() {
        return instance;
    }

    public void setAppKey(String key) throws IPQualityScoreException {
        if (key == null || key.isEmpty()) throw new IPQualityScoreException("An app key is required.");
        appKey = key;
    }

    public void setActivity(Activity a) throws IPQualityScoreException {
        if (a == null) throw new IPQualityScoreException("An activity is required.");
        activity = a;
    }

    String getAppKey() {
        return appKey;
    }

    Activity getActivity() {
        return activity;
    }
}
