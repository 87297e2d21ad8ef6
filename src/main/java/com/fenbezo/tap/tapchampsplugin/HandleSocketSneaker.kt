/*
 * Shows a title and message received from the socket for five seconds in the overlay's info area,
 * and logs the message to Sentry. Nothing happens unless both values are non-null and the info
 * view exists.
 */
package com.fenbezo.tap.tapchampsplugin

import android.view.LayoutInflater
import android.widget.TextView
import com.fenbezo.tap.tapchampsplugin.sneaker.Sneaker
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel

fun handleSocketSneaker(rawTitle: Any?, rawMessage: Any?, service: OverlayService) {
    // The raw values are cast, so each must be a String or null.
    val title = rawTitle as String?
    val message = rawMessage as String?
    if (title != null && message != null) {
        if (service.mInfo != null) {
            // Made visible before the message is shown; the dismiss listener hides it again.
            service.handleInfoVisibility(true)
            val sneaker = Sneaker.with(service.mInfo!!)
                .setDuration(5000)
                .setOnSneakerDismissListener(HandleSocketSneakerDismissListener(service))

            // Inflated against the sneaker's view for its layout params but not attached;
            // sneakCustom adds it.
            val view = LayoutInflater.from(service)
                .inflate(R.layout.overlay, sneaker.getView(), false)
            val textTitle = view.findViewById<TextView>(R.id.textView)
            val textMessage = view.findViewById<TextView>(R.id.textView2)
            textTitle.text = title
            textMessage.text = message
            sneaker.sneakCustom(view)

            val breadcrumb = Breadcrumb()
            breadcrumb.type = "user"
            breadcrumb.category = "tracking"
            breadcrumb.message = "Sneaker: " + message
            breadcrumb.level = SentryLevel.INFO
            Sentry.addBreadcrumb(breadcrumb)
        }
    }

}
