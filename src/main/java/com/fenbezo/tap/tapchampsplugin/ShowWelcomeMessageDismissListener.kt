/*
 * Dismiss callback that hides the overlay's info area when the welcome message closes.
 */
package com.fenbezo.tap.tapchampsplugin

import com.fenbezo.tap.tapchampsplugin.sneaker.interfaces.OnSneakerDismissListener

class ShowWelcomeMessageDismissListener(
    private val service: OverlayService
) : OnSneakerDismissListener {

    override fun onDismiss() {
        service.handleInfoVisibility(false)
    }
}
