/* Stand-in for the FaceTec SDK's customization (no served package): only the branding switch. */
package com.facetec.sdk;

public class FaceTecCustomization {
    public final OverlayCustomization overlayCustomization = new OverlayCustomization();

    public static class OverlayCustomization {
        public boolean showBrandingImage = true;
    }
}
