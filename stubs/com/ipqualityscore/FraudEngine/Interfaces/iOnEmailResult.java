/* Stand-in for IPQualityScore's email-validation listener (no served package). */
package com.ipqualityscore.FraudEngine.Interfaces;

public interface iOnEmailResult {
    void onResult(String raw);

    void onFailure();
}
