/*
 * Collects app, device, screen, locale, network, usage and advertising-identifier values into
 * string properties and notifies a listener once the slower collectors finish. Construction tries
 * to open an encrypted preferences file, then calls populateParams. That starts three background
 * coroutines: one for app usage statistics, one for the advertising ID and Android ID, and one
 * that fills every other field in a fixed order. Each of the three sets its own ready flag, and
 * the third coroutine ends by starting a main-dispatcher poll that calls onDeviceDataReady once
 * all three flags are true. refreshData clears the flags and runs the same collection again,
 * overwriting the properties in place.
 */
package com.fenbezo.tap.tapchampsplugin

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.WindowManager
import android.webkit.WebSettings

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.scottyab.rootbeer.RootBeer

import java.io.IOException
import java.security.GeneralSecurityException
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * With a null listener the data is still collected, but nothing is notified when it is ready.
 */
class FenbeZoDevice(private val mContext: Context, listener: FenbeZoPlugin.FenbeZoPluginListener?) {

    /**
     * The scope defaults to the main dispatcher, so the polling loop and the onDeviceDataReady
     * callback run on the main thread, while each collector asks for Dispatchers.Default
     * explicitly.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Stays null when creating the encrypted file fails; only calculateInstalledApps reads it.
     */
    private var sharedPrefs: SharedPreferences? = null

    init {
        try {
            val mainKey =
                MasterKey.Builder(mContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            // Keys are encrypted deterministically with AES256-SIV so the same key can be looked
            // up again, and values are encrypted with AES256-GCM.
            sharedPrefs = EncryptedSharedPreferences.create(
                mContext,
                "fenbezo_plugin_data.txt",
                mainKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: GeneralSecurityException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: java.lang.Exception) {
            // Any failure only prints the stack trace, and construction continues with sharedPrefs
            // null.
            e.printStackTrace()
        }
        populateParams(mContext, listener)
    }

    /**
     * The synchronized accessors lock on this instance, so each single read or write is atomic,
     * but a group of fields filled one after another is not updated as a unit.
     */
    var appVersion: String? = null
        @Synchronized get
        @Synchronized set

    var appVersionName: String? = null
        @Synchronized get
        @Synchronized set

    var osVersion: String? = null
        @Synchronized get
        @Synchronized set

    var userAgent: String? = null
        @Synchronized get
        /**
         * Only this class can assign the user agent.
         */
        @Synchronized private set

    var deviceBrand: String? = null
        @Synchronized get
        @Synchronized set

    var deviceModel: String? = null
        @Synchronized get
        @Synchronized set

    var screenWidth: String? = null
        @Synchronized get
        @Synchronized set

    var screenHeight: String? = null
        @Synchronized get
        @Synchronized set

    var language: String? = null
        @Synchronized get
        @Synchronized set

    var countryCode: String? = null
        @Synchronized get
        @Synchronized set

    var deviceCarrier: String? = null
        @Synchronized get
        @Synchronized set

    var deviceCpuType: String? = null
        @Synchronized get
        @Synchronized set

    var googleAdvertisingId: String? = null
        @Synchronized get
        @Synchronized set

    var googleAdTrackingLimited: String? = null
        @Synchronized get
        @Synchronized set

    var packageName: String? = null
        @Synchronized get
        @Synchronized set

    var installer: String? = null
        @Synchronized get
        @Synchronized set

    /**
     * Filled from the first three characters of the network operator code; mnc takes the rest.
     */
    var mcc: String? = null
        @Synchronized get
        @Synchronized set

    var mnc: String? = null
        @Synchronized get
        @Synchronized set

    /**
     * Seconds since the epoch, not milliseconds.
     */
    var installDate: String? = null
        @Synchronized get
        @Synchronized set

    /**
     * Holds "1" or "0".
     */
    var rooted: String? = null
        @Synchronized get
        @Synchronized set

    var screenDensity: String? = null
        @Synchronized get
        @Synchronized set

    var androidId: String? = null
        @Synchronized get
        @Synchronized set

    /**
     * Runs the same three coroutines again. The ready flags are reset first, so the listener waits
     * for this run's values.
     */
    fun refreshData(listener: FenbeZoPlugin.FenbeZoPluginListener?) {
        isUserAgentReady = false
        isGAIDReady = false
        isAppsStatsReady = false
        populateParams(mContext, listener)
    }

    /**
     * Each collector sets its own flag on every exit path shown, including its failure paths, so
     * the poll in checkIsReady can end.
     */
    private var isUserAgentReady = false
    private var isGAIDReady = false
    private var isAppsStatsReady = false

    /**
     * These fields have plain accessors, unlike the synchronized ones above.
     */
    var deviceFingerprint: String? = null
    var deviceProduct: String? = null
    var deviceHardware: String? = null
    var deviceBoard: String? = null
    var deviceBootloader: String? = null
    var deviceBrand2: String? = null
    var deviceDevice: String? = null
    var timezone: String? = null
    /**
     * Milliseconds since boot, counting deep sleep.
     */
    var elapsedTime: String? = null
    /**
     * Null without the stored disclosure flag, "" on API 30 and higher, otherwise package names
     * joined by ";".
     */
    var installedApps: String? = null
    /**
     * Entries look like "pkg:value:installSeconds", separated by ";", and the install part is left
     * out when the package lookup fails.
     */
    var appsUsage: String? = null
    /**
     * The 30-day total divided by 30 and truncated; avgUsage7 does the same over 7 days.
     */
    var avgUsage30: String? = null
    var avgUsage7: String? = null
    var lowRam: String? = null

    // Polls until user agent, GAID and app stats are collected, then notifies the listener
    private fun checkIsReady(listener: FenbeZoPlugin.FenbeZoPluginListener?, interval: Long) {

        scope.launch {
            // With an interval of 100, a run whose slowest collector needs 1.25 s ends after about
            // 13 checks.
            while (!isUserAgentReady || !isGAIDReady || !isAppsStatsReady) {
                delay(interval)
            }
            // The qualified this passes the device object, not the coroutine scope.
            listener?.onDeviceDataReady(this@FenbeZoDevice)
        }

    }

    private fun populateParams(context: Context, listener: FenbeZoPlugin.FenbeZoPluginListener?): Boolean {
        try {

            // The three coroutines run concurrently, so their order of completion is not fixed.
            scope.launch(Dispatchers.Default) {
                getAppsStats(context)
            }

            scope.launch(Dispatchers.Default) {
                getGAID(context)
            }

            // Inside this block the steps run in order, and checkIsReady is called last, so every
            // field this block sets is filled before polling starts.
            scope.launch(Dispatchers.Default) {
                calculateUserAgent()
                calculatePackageManagerData(context)
                deviceModel = Build.MODEL
                deviceBrand = Build.MANUFACTURER
                deviceFingerprint = Build.FINGERPRINT
                deviceHardware = Build.HARDWARE
                deviceProduct = Build.PRODUCT
                deviceBoard = Build.BOARD
                deviceBootloader = Build.BOOTLOADER
                deviceBrand2 = Build.BRAND
                deviceDevice = Build.DEVICE
                deviceCpuType = System.getProperty("os.arch")
                osVersion = Build.VERSION.RELEASE
                elapsedTime = SystemClock.elapsedRealtime().toString()
                // Holds "1" on devices the system reports as low-RAM, otherwise "0".
                lowRam = if ((context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice) "1" else "0"
                packageName = context.packageName ?: ""
                calculateScreenData(context)
                language = Locale.getDefault().language
                countryCode = Locale.getDefault().country
                // Uses the standard-time short name in US English, for example "PST" rather than
                // "PDT".
                timezone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.US)
                // Must come after the Locale lookup: a non-empty network country replaces the
                // locale country.
                calculateTelephonyManagerData(context)
                calculateRootDevice(context)
                calculateInstalledApps(context)
                checkIsReady(listener, 100)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        // True means the collectors were started, not that any value was gathered.
        return true
    }

    private fun calculateRootDevice(context: Context) {
        val rootBeer = RootBeer(context)
        rooted = if (rootBeer.isRooted) "1" else "0"
    }

    private fun calculateTelephonyManagerData(context: Context) {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // An empty network country (no SIM or network) keeps the locale country.
        if (!telephonyManager.networkCountryIso.isNullOrEmpty()) {
            countryCode = telephonyManager.networkCountryIso
        }
        deviceCarrier = telephonyManager.networkOperatorName
        // For example, "310260" gives mcc "310" and mnc "260".
        val operator = telephonyManager.networkOperator
        if (operator != null) {
            try {
                val mcc = operator.substring(0, 3)
                val mnc = operator.substring(3)
                this.mcc = mcc
                this.mnc = mnc
            } catch (ignored: IndexOutOfBoundsException) {
            }
        }
    }

    private fun isInterestingPackageName(pkgName: String): Boolean {
        // The checks match anywhere in the name, not just at the start, so
        // "org.example.com.google.tool" is rejected while "com.example.game" is kept.
        return (!pkgName.contains("com.android") &&
            !pkgName.contains("com.google") &&
            !pkgName.contains("com.samsung") &&
            !pkgName.contains("com.lge") &&
            !pkgName.contains("com.huawei") &&
            !pkgName.contains("com.sec.android") &&
            !pkgName.contains("com.qualcomm"))
    }

    private fun calculateInstalledApps(context: Context) {
        // A missing key, or a null sharedPrefs, gives "0" or null rather than "1", so the list
        // stays null.
        if (sharedPrefs?.getString("prominent_disclosure_new", "0") != "1") {
            installedApps = null
            return
        }

        val pm = context.packageManager

        try {
            // On API 30 and higher the result is set to "" without querying packages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installedApps = ""
                return
            }
            // On API 33 and higher the flags-object overload is used; both branches ask for
            // GET_META_DATA.
            val packages: List<PackageInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getInstalledPackages(
                    PackageManager.PackageInfoFlags.of(
                        PackageManager.GET_META_DATA.toLong()
                    )
                )
            } else {
                pm.getInstalledPackages(PackageManager.GET_META_DATA)
            }
            val names = ArrayList<String>()
            for (info in packages) {
                val name = info.packageName
                if (name == null || !isInterestingPackageName(name)) {
                    continue
                }
                names.add(name)
            }
            // For example, ["com.a", "com.b"] becomes "com.a;com.b", and an empty list gives "".
            installedApps = TextUtils.join(";", names)
        } catch (e: Exception) {
            // On failure installedApps keeps its earlier value.
            return
        }
    }

    private fun calculateUserAgent() {
        // The http.agent system property is tried first; the WebView default is used only when the
        // property is empty.
        val property = System.getProperty("http.agent", "")
        if (!TextUtils.isEmpty(property)) {
            if (property != null) {
                userAgent = property
            }
            isUserAgentReady = true
        } else {
            try {
                Class.forName("android.os.AsyncTask")
                // If the class lookup or the WebView call throws, userAgent keeps its earlier
                // value.
                userAgent = WebSettings.getDefaultUserAgent(mContext)
            } catch (e: Exception) {
            } catch (e: VerifyError) {
            } finally {
                // The flag is set in finally, so even a VerifyError does not leave the poll
                // waiting.
                isUserAgentReady = true
            }
        }
    }

    private fun calculateScreenData(context: Context) {
        val metrics = context.resources.displayMetrics
        // Stored as text, for example "2.75".
        screenDensity = metrics.density.toString()

        val screenWidth: Int
        val screenHeight: Int

        // On API 30 and higher this reads the current window's bounds, and older versions read the
        // display's real size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metricsWindow = windowManager.currentWindowMetrics
            screenWidth = metricsWindow.bounds.width()
            screenHeight = metricsWindow.bounds.height()
        } else {
            val size = Point()
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getRealSize(size)
            screenWidth = size.x
            screenHeight = size.y
        }

        // Stored as pixel counts in text, for example "1080".
        this.screenWidth = screenWidth.toString()
        this.screenHeight = screenHeight.toString()
    }

    private fun calculatePackageManagerData(context: Context) {
        val packageName = context.packageName
        val packageManager = context.packageManager
        try {
            //noinspection deprecation
            val packageInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                ) else packageManager.getPackageInfo(packageName, 0)
            // From API 28 the long version code is used; older versions read the int versionCode.
            appVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else {
                packageInfo.versionCode.toString()
            }
            appVersionName = packageInfo.versionName
            // For example, a firstInstallTime of 5000 ms becomes "5".
            installDate = (packageInfo.firstInstallTime / 1000).toString()

        } catch (ignored: PackageManager.NameNotFoundException) {
            // Only appVersion gets a fallback value; the version name and install date keep their
            // earlier values.
            appVersion = "0"
        }

        try {
            // A null installer becomes "".
            installer = getInstallerPackageName(context, packageName) ?: ""
        } catch (e: Exception) {
            installer = ""
        }
    }

    private fun getInstallerPackageName(context: Context, packageName: String): String? {

            try {
                // API 30 and higher read the installer from the install source info; older
                // versions use the direct call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return context.packageManager.getInstallSourceInfo(packageName).getInstallingPackageName();
                } else {
                    return context.packageManager.getInstallerPackageName(packageName);
                }
            } catch (e: Throwable) {
                // Any Throwable, including a package that cannot be found, gives null.
                return null;
            }
        }


    override fun toString(): String {
        // Lists only some of the fields, including two of the three ready flags.
        return "FenbeZoDevice{" +
            "mAndroidId='" + androidId + '\'' +
            ", mAppVersion='" + appVersion + '\'' +
            ", mAppVersionName='" + appVersionName + '\'' +
            ", mCountryCode='" + countryCode + '\'' +
            ", mDeviceBrand='" + deviceBrand + '\'' +
            ", mDeviceCarrier='" + deviceCarrier + '\'' +
            ", mDeviceCpuType='" + deviceCpuType + '\'' +
            ", mDeviceModel='" + deviceModel + '\'' +
            ", mGaid='" + googleAdvertisingId + '\'' +
            ", mGaidLimited='" + googleAdTrackingLimited + '\'' +
            ", mInstallDate='" + installDate + '\'' +
            ", mLanguage='" + language + '\'' +
            ", mMCC='" + mcc + '\'' +
            ", mMNC='" + mnc + '\'' +
            ", mOsVersion='" + osVersion + '\'' +
            ", mRooted='" + rooted + '\'' +
            ", mScreenDensity='" + screenDensity + '\'' +
            ", mScreenHeight='" + screenHeight + '\'' +
            ", mScreenWidth='" + screenWidth + '\'' +
            ", mUserAgent='" + userAgent + '\'' +
            ", isUserAgentReady=" + isUserAgentReady +
            ", isGAIDReady=" + isGAIDReady +
            ", pn=" + packageName +
            ", installer=" + installer +
            '}'
    }

    private fun getAppsStats(context: Context) {
        // Without usage access the flag is set and the usage fields keep their earlier values.
        if (!UsageStats.hasUsageAccess(context)) {
            isAppsStatsReady = true
            return
        }

        val pm = context.packageManager

        val date30daysAgo = Calendar.getInstance()
        // Calendar.add rolls back across month and year boundaries, so the start is always 30 days
        // before now.
        date30daysAgo.add(Calendar.DAY_OF_YEAR, -30)

        val date7daysAgo = Calendar.getInstance()
        date7daysAgo.add(Calendar.DAY_OF_YEAR, -7)

        // The result is iterated as key/value pairs: a package name and a numeric value.
        val stats30Days = UsageStats.appsStatisticsFrom(context, date30daysAgo.timeInMillis)

        val appsListData = StringBuilder()
        var is30Initiated = false
        var total30Days = 0f

        for ((key, value) in stats30Days) {
            // A ";" goes before every entry except the first, for example "a:1;b:2".
            if (is30Initiated) {
                appsListData.append(";")
            } else {
                is30Initiated = true
            }
            appsListData.append(key).append(":").append(value)

            try {
                val packageInfo =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) pm.getPackageInfo(
                        key,
                        PackageManager.PackageInfoFlags.of(0)
                    ) else pm.getPackageInfo(key, 0)

                // The install time in seconds is appended only when the package is found;
                // otherwise that entry stays "key:value".
                appsListData.append(":").append(packageInfo.firstInstallTime / 1000)
            } catch (e: PackageManager.NameNotFoundException) {
            }

            // Each value is added to the total as a float.
            total30Days += value.toFloat()
        }

        val stats7Days = UsageStats.appsStatisticsFrom(context, date7daysAgo.timeInMillis)

        var total7Days = 0f
        for ((_, value) in stats7Days) {
            total7Days += value.toFloat()
        }
        appsUsage = appsListData.toString()
        // For example, a 30-day total of 95 gives 3.17, which is stored as "3".
        avgUsage30 = (total30Days / 30f).toInt().toString()
        avgUsage7 = (total7Days / 7f).toInt().toString()

        isAppsStatsReady = true
    }

    private fun getGAID(context: Context) {

        try {
            //Get AdvertisingIdClient
            val advertisingIdClientClassName = "com.google.android.gms.ads.identifier.AdvertisingIdClient"
            // Loaded by reflection, so a missing advertising-ID library throws here and lands in
            // the catch.
            val advertisingIdClientClass = Class.forName(advertisingIdClientClassName)
            val getAdvertisingIdInfoMethod = advertisingIdClientClass.getDeclaredMethod("getAdvertisingIdInfo", Context::class.java)
            // The receiver is null because getAdvertisingIdInfo is static; it blocks, which is why
            // it runs on Dispatchers.Default.
            val result = getAdvertisingIdInfoMethod.invoke(null, context)


            //Get AdvertisingIdInfo
            val advertisingIdInfoClassName = "com.google.android.gms.ads.identifier.AdvertisingIdClient\$Info"
            val advertisingIdInfoClass = Class.forName(advertisingIdInfoClassName)

            //Get id
            val getIdMethod = advertisingIdInfoClass.getDeclaredMethod("getId")
            val id = getIdMethod.invoke(result) as String

            //Get limit ad tracking
            val isLimitAdTrackingEnabledMethod = advertisingIdInfoClass.getDeclaredMethod("isLimitAdTrackingEnabled")
            // A true result is stored as "1", a false result as "0".
            val limitTracking = isLimitAdTrackingEnabledMethod.invoke(result) as Boolean

            googleAdvertisingId = id
            googleAdTrackingLimited = if (limitTracking) "1" else "0"
            androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            Log.d("GAIDERR", e.toString())
            // When the advertising-ID lookup fails, the Android ID is still read, and the
            // advertising-ID fields keep their earlier values.
            androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } finally {
            // The flag is set in finally, so a failed lookup still lets the listener fire.
            isGAIDReady = true
        }
    }
}
