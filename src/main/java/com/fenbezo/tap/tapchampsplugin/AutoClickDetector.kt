/*
 * Reports which name, if any, from a caller-supplied list of package names is installed on the
 * device. A single shared instance reads the installed packages through PackageManager. It drops
 * names containing common platform or vendor strings. checkAutoClickers then returns the first
 * listed name found among the rest, or null.
 */
package com.fenbezo.tap.tapchampsplugin

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

class AutoClickDetector private constructor() {

    companion object {
        @Volatile
        private var instance: AutoClickDetector? = null

        fun getInstance(): AutoClickDetector {
            // The volatile field lets this unlocked read see a fully built instance, and the
            // second null check inside the lock stops two threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: AutoClickDetector().also { instance = it }
            }
        }
    }

    private fun getInstalledApps(context: Context): List<String> {
        val packages = getInstalledPackages(context)

        val installedApps: MutableList<String> = ArrayList()

        packages.forEach { packageInfo ->
            val packageName = packageInfo.packageName
            if (packageName != null) {
                // This is a substring match, not a prefix match, so a listed name containing any
                // of these strings anywhere is never reported.
                if (!packageName.contains("com.android") &&
                    !packageName.contains("com.google") &&
                    !packageName.contains("com.samsung") &&
                    !packageName.contains("com.lge") &&
                    !packageName.contains("com.huawei") &&
                    !packageName.contains("com.sec.android") &&
                    !packageName.contains("com.qualcomm")) {
                    installedApps.add(packageName)
                }
            }
        }

        return installedApps
    }

    private fun getInstalledPackages(context: Context): MutableList<PackageInfo> {
        val packageManager = context.packageManager

        try {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getInstalledPackages(PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
            } else {
                packageManager.getInstalledPackages(PackageManager.GET_META_DATA)
            }
        } catch (e : Exception) {
            // Fall back to an empty list when the package list can't be read
        }

        return ArrayList()
    }

    fun checkAutoClickers(ctx: Context, clickers: List<String>): String? {
        val installedApps = getInstalledApps(ctx)

        // List order decides the result: the first listed name that is installed wins.
        clickers.forEach { packageName ->
            if (installedApps.contains(packageName)) {
                return packageName
            }
        }

        return null
    }
}
