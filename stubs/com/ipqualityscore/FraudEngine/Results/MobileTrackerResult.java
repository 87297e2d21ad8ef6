/* Stand-in for IPQualityScore's tracker result (no served package): the raw JSON text. */
package com.ipqualityscore.FraudEngine.Results;

public final class MobileTrackerResult {
    private final String raw;

    public MobileTrackerResult(String raw) {
        this.raw = raw;
    }

    public String getRaw() {
        return raw;
    }
}
