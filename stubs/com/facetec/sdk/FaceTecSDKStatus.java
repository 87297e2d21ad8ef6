/* Stand-in for the FaceTec SDK's status values (no served package). */
package com.facetec.sdk;

public enum FaceTecSDKStatus {
    NEVER_INITIALIZED,
    INITIALIZED,
    INVALID_DEVICE_KEY_IDENTIFIER,
    KEY_EXPIRED_OR_INVALID
}
