package com.fenbezo.tap.tapchampsplugin

import android.app.ActivityManager
import android.content.Context
import kotlin.collections.emptyList

object ServiceUtils {
    /**
     * Throws if context is null. Matches on the fully qualified class name. On API 26+ only the
     * caller's own services are listed.
     */
    fun isMyServiceRunning(cls: Class<*>, context: Context?): Boolean {
        var runningServices: List<ActivityManager.RunningServiceInfo?> = emptyList()
        val manager: ActivityManager? =
            context!!.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Int.MAX_VALUE puts no cap on how many services are returned. A null result counts as no
        // services.
        val info = manager?.getRunningServices(Int.MAX_VALUE)
        if (info != null) {
            runningServices = info
        }
        for (service in runningServices) {
            if (service?.service != null) {
                if (cls.name == service.service.getClassName()) {
                    return true
                }
            }
        }
        return false
    }
}
