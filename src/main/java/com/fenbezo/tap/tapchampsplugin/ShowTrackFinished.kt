/*
 * Shows a finish message in the overlay's info area with the app name as its title, then records
 * it in Sentry; dismissing it hides the info area again.
 */
package com.fenbezo.tap.tapchampsplugin

import android.view.LayoutInflater
import android.widget.TextView
import com.fenbezo.tap.tapchampsplugin.sneaker.Sneaker
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel

/**
 * Shows message under the app name for five seconds and records it as a Sentry breadcrumb.
 * Does nothing without an info view.
 */
fun showTrackFinished(service: OverlayService, message: String) {
    if (service.mInfo != null) {
        // Shown first so the message is visible; TrackFinishDismissListener sets it back to
        // hidden.
        service.handleInfoVisibility(true)

        val sneaker = Sneaker.with(service.mInfo!!)
            .setDuration(5000)

        val view = LayoutInflater.from(service).inflate(R.layout.overlay, sneaker.getView(), false)
        val titleView = view.findViewById<TextView>(R.id.textView)
        val messageView = view.findViewById<TextView>(R.id.textView2)
        titleView.text = service.getString(R.string.app_name)
        messageView.text = message
        // Set before sneakCustom so the listener is in place when the message is shown and later
        // dismissed.
        sneaker.setOnSneakerDismissListener(TrackFinishDismissListener(service))

        sneaker.sneakCustom(view)
        val breadcrumb = Breadcrumb()
        breadcrumb.type = "user"
        breadcrumb.category = "tracking"
        breadcrumb.message = "Sneaker: " + message
        breadcrumb.level = SentryLevel.INFO
        Sentry.addBreadcrumb(breadcrumb)
    }
}
