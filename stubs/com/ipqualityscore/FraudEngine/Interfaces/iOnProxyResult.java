/* Stand-in for IPQualityScore's proxy-detection listener (no served package). */
package com.ipqualityscore.FraudEngine.Interfaces;

public interface iOnProxyResult {
    void onResult(String raw);

    void onFailure();
}
