/* Stand-in for the FaceTec SDK's processor contract (no served package): the SDK hands it the
 * session's face scan and waits until it proceeds or cancels. */
package com.facetec.sdk;

public interface FaceTecFaceScanProcessor {
    void processSessionWhileFaceTecSDKWaits(FaceTecSessionResult sessionResult,
            FaceTecFaceScanResultCallback callback);
}
