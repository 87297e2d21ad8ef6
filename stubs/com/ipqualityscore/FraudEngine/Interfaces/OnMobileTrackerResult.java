/* Stand-in for IPQualityScore's result listener (no served package). */
package com.ipqualityscore.FraudEngine.Interfaces;

import com.ipqualityscore.FraudEngine.Results.MobileTrackerResult;

public interface OnMobileTrackerResult {
    void onResult(MobileTrackerResult result);
}
