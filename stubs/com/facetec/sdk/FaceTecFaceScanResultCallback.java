/* Stand-in for the FaceTec SDK's session callback (no served package). */
package com.facetec.sdk;

public interface FaceTecFaceScanResultCallback {
    void proceedToNextStep(String scanResultBlob);

    void cancel();
}
