/*
 * Checks whether a given service class is currently listed as running by the ActivityManager.
 */
package com.fenbezo.tap.tapchampsplugin

import android.app.ActivityManager
import android.content.Context

object ServiceUtils {
    fun isMyServiceRunning(cls: Class<*>, context: Context?): Boolean {
        val manager: ActivityManager? =
            context!!.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // A missing ActivityManager yields an empty list, so the check returns false; a null
        // context throws first.
        val runningServices = manager?.getRunningServices(Int.MAX_VALUE) ?: emptyList()
        for (service in runningServices) {
            if (service?.service != null) {
                if (cls.name == service.service.className) {
                    return true
                }
            }
        }
        return false
    }
}
