package com.fenbezo.tap.tapchampsplugin

import android.view.LayoutInflater
import android.widget.TextView
import com.fenbezo.tap.tapchampsplugin.sneaker.Sneaker
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel

/**
 * Shows messageRoot under the app name for five seconds and records it as a Sentry breadcrumb.
 * Does nothing without an info view.
 */
fun trackFinishBlock(service: OverlayService, messageRoot: String) {
    if (service.mInfo != null) {
        // Shown first, and TrackFinishDismissListener hides it again.
        service.handleInfoVisibility(true)

        val sneaker = Sneaker.with(service.mInfo!!)
            .setDuration(5000)

        val view = LayoutInflater.from(service).inflate(R.layout.overlay, sneaker.getView(), false)
        val title = view.findViewById<TextView>(R.id.textView)
        val message = view.findViewById<TextView>(R.id.textView2)
        title.text = service.getString(R.string.app_name)
        message.text = messageRoot
        sneaker.setOnSneakerDismissListener(TrackFinishDismissListener(service))

        sneaker.sneakCustom(view)
        val breadcrumb = Breadcrumb()
        breadcrumb.type = "user"
        breadcrumb.category = "tracking"
        breadcrumb.message = "Sneaker: " + messageRoot
        breadcrumb.level = SentryLevel.INFO
        Sentry.addBreadcrumb(breadcrumb)
    }
}
