/* Stand-in for IPQualityScore's setup error (no served package). */
package com.ipqualityscore.FraudEngine.Utilities;

public class IPQualityScoreException extends Exception {
    public IPQualityScoreException(String message) {
        super(message);
    }
}
