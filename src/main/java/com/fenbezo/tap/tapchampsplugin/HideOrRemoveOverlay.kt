/*
 * Hides the overlay while the given result is in the foreground; otherwise removes the overlay
 * view and clears mOverlay.
 */
package com.fenbezo.tap.tapchampsplugin

fun hideOrRemoveOverlay(foregroundResult: ForegroundResult , service: OverlayService) {
    if(foregroundResult.isInForeground) {
        //don't show
        service.handleOverlayVisibility(false)
    }
    else {
        //remove
        service.removeOverlayView()
        service.mOverlay = null
    }

}
