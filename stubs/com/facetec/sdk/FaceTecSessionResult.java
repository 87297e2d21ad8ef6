/* Stand-in for the FaceTec SDK's session result (no served package). */
package com.facetec.sdk;

public final class FaceTecSessionResult {
    private final String sessionId;
    private final String faceScanBase64;

    FaceTecSessionResult(String sessionId, String faceScanBase64) {
        this.sessionId = sessionId;
        this.faceScanBase64 = faceScanBase64;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getFaceScanBase64() {
        return faceScanBase64;
    }
}
