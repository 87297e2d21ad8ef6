/* Stand-in for IPQualityScore's MobileTracker (no served package). The fraud-scoring server is not
 * rebuilt: the raw result describes what the check was given, the key, the app and the device. */
package com.ipqualityscore.FraudEngine;

import android.app.Activity;
import android.os.Build;

import com.ipqualityscore.FraudEngine.Interfaces.OnMobileTrackerResult;
import com.ipqualityscore.FraudEngine.Results.MobileTrackerResult;
import com.ipqualityscore.FraudEngine.Utilities.IPQualityScoreException;

import org.json.JSONException;
import org.json.JSONObject;

public final class MobileTracker {
    public static void performFraudCheck(OnMobileTrackerResult callback) throws IPQualityScoreException {
        IPQualityScore ipq = IPQualityScore.getInstance();
        Activity activity = ipq.getActivity();
        if (ipq.getAppKey() == null || activity == null) {
            throw new IPQualityScoreException("Set the app key and the activity first.");
        }
        try {
            JSONObject raw = new JSONObject()
                .put("success", true)
                .put("key_set", true)
                .put("package", activity.getPackageName())
                .put("device_brand", Build.BRAND)
                .put("device_model", Build.MODEL)
                .put("os_version", Build.VERSION.RELEASE);
            callback.onResult(new MobileTrackerResult(raw.toString()));
        } catch (JSONException e) {
            throw new IPQualityScoreException(e.getMessage());
        }
    }
}
