/* Stand-in for the FaceTec SDK's entry point (no served package; a camera and biometric service,
 * not rebuilt). Initialization succeeds when the three keys are given; the status tells why not. */
package com.facetec.sdk;

import android.content.Context;

public final class FaceTecSDK {
    private static FaceTecSDKStatus status = FaceTecSDKStatus.NEVER_INITIALIZED;
    private static FaceTecCustomization customization = new FaceTecCustomization();

    public abstract static class InitializeCallback {
        public abstract void onCompletion(boolean successful);
    }

    public static void initializeInProductionMode(Context context, String productionKeyText,
            String deviceKeyIdentifier, String publicFaceScanEncryptionKey, InitializeCallback callback) {
        if (isBlank(deviceKeyIdentifier)) {
            status = FaceTecSDKStatus.INVALID_DEVICE_KEY_IDENTIFIER;
        } else if (isBlank(productionKeyText) || isBlank(publicFaceScanEncryptionKey)) {
            status = FaceTecSDKStatus.KEY_EXPIRED_OR_INVALID;
        } else {
            status = FaceTecSDKStatus.INITIALIZED;
        }
        callback.onCompletion(status == FaceTecSDKStatus.INITIALIZED);
    }

    public static FaceTecSDKStatus getStatus(Context context) {
        return status;
    }

    public static void setCustomization(FaceTecCustomization value) {
        customization = value;
    }

    public static FaceTecCustomization getCustomization() {
        return customization;
    }

    public static String createFaceTecAPIUserAgentString(String sessionId) {
        return "facetec|sdk|android|" + sessionId;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
