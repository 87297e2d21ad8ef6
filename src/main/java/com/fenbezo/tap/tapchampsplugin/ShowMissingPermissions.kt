/*
 * Updates the foreground service notification with its standard title and text, then shows a long
 * toast saying permissions are missing.
 */
package com.fenbezo.tap.tapchampsplugin

import android.content.Context
import android.widget.Toast

fun showMissingPermissions(service: OverlayService, ctx: Context){
    val title = service.getString(R.string.foreground_notification_title)
    val text = service.getString(R.string.foreground_notification_text)
    service.notifyService(title, text)
    Toast.makeText(ctx, R.string.missing_permissions, Toast.LENGTH_LONG).show()
}
