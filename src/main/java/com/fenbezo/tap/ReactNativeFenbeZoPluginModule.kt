/*
 * Bridges JavaScript calls to a FenbeZoPlugin instance and turns that plugin's listener
 * callbacks into device events emitted to JavaScript. The module sets `tchPlugin` only in `init`,
 * which waits on the main thread until the React context has a current activity. Before that,
 * every forwarded call does nothing and the boolean queries and openAndTrack resolve false.
 * Activity results and host resume and destroy events from React Native are also passed to the
 * plugin once it exists.
 * The installed-apps batch query reads the package manager directly on an IO coroutine and
 * resolves its promise back on the main thread.
 */
package com.fenbezo.tap

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.fenbezo.tap.tapchampsplugin.HashUtils
import com.fenbezo.tap.tapchampsplugin.FenbeZoDevice
import com.fenbezo.tap.tapchampsplugin.FenbeZoPlugin
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@ReactModule(name = ReactNativeFenbeZoPluginModule.NAME)
class ReactNativeFenbeZoPluginModule(reactContext: ReactApplicationContext) :
  NativeReactNativeFenbeZoPluginSpec(reactContext),
  LifecycleEventListener,
  FenbeZoPlugin.FenbeZoPluginListener {

  /**
   * Null until `processInit` finds an activity, so every `tchPlugin?.` call below is a silent
   * no-op before `init` completes.
   */
  private var tchPlugin: FenbeZoPlugin? = null
  /**
   * Main-dispatcher scope used only by `processInit`, so the activity polling and the plugin setup
   * run on the UI thread between suspensions.
   */
  private var scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

  /**
   * Forwards every activity result to the plugin so that the plugin can see results of the
   * permission or settings screens it starts; before init, results are dropped.
   */
  private val mActivityEventListener: ActivityEventListener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, intent: Intent?) {
      tchPlugin?.onActivityResult(requestCode, resultCode, intent)
    }
  }

  private val mReactContext: ReactApplicationContext

  /**
   * Both listeners are registered in the constructor, so lifecycle and activity-result callbacks
   * can arrive before `init` has created the plugin.
   */
  init {
    mReactContext = reactContext
    reactContext.addActivityEventListener(mActivityEventListener)
    reactContext.addLifecycleEventListener(this)
  }

  /**
   * Emits through RCTDeviceEventEmitter; JavaScript must subscribe to the exact event name string
   * used by each callback below.
   */
  private fun sendEvent(reactContext: ReactContext, eventName: String, params: WritableMap?) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }

  /**
   * On every host resume, the module asks the plugin to finish tracking; before init this does
   * nothing.
   */
  override fun onHostResume() {
    tchPlugin?.onTrackingFinished()
  }

  override fun onHostPause() {
  }

  override fun onHostDestroy() {
    tchPlugin?.onDestroy()
  }

  /**
   * Sends the tracked package, duration and uuid, plus a timestamp and hash. This lets a receiver
   * that knows the same salt rebuild the string and compare hashes.
   */
  override fun onTrackingFinished(packageName: String, timeMS: Long, uuid: String) {
    val params = Arguments.createMap()
    params.putString("packagename", packageName)
    params.putInt("timems", timeMS.toInt())
    params.putString("uuid", uuid)

    // Hash over timestamp (seconds), tracked time and a shared salt
    val timestamp = System.currentTimeMillis() / 1000L
    // Locale.US keeps the digits ASCII on any device. For example, timestamp 1000 s and timeMS
    // 2500 give "10002500" followed by the salt, and that string is then passed to
    // `HashUtils.base64Sha256String`.
    val input = String.format(Locale.US, "%d%d%s", timestamp, timeMS, "HASH_SALT_PLACEHOLDER")
    val hash = HashUtils.base64Sha256String(input)

    // Sent in seconds, the same value that went into the hash string, so the receiver must not use
    // milliseconds when recomputing.
    params.putInt("timestamp", timestamp.toInt())
    params.putString("hash", hash)
    sendEvent(mReactContext, "onTrackingFinished", params)
  }

  override fun onInstallStart(packageName: String) {
    val params = Arguments.createMap()
    params.putString("packagename", packageName)
    sendEvent(mReactContext, "onInstallStart", params)
  }

  override fun onInstallProgress(packageName: String, progress: Float) {
    val params = Arguments.createMap()
    params.putString("packagename", packageName)
    // Converts a 0..1 fraction to a whole percentage by truncation: 0.42 gives 42, and 0.999 gives
    // 99, not 100.
    val percent = (progress * 100.0).toInt()
    params.putInt("progress", percent)
    sendEvent(mReactContext, "onInstallProgress", params)
  }

  override fun onInstallSuccess(packageName: String) {
    val params = Arguments.createMap()
    params.putString("packagename", packageName)
    sendEvent(mReactContext, "onInstallSuccess", params)
  }

  override fun onInstallCancelled(packageName: String) {
    val params = Arguments.createMap()
    params.putString("packagename", packageName)
    sendEvent(mReactContext, "onInstallCancelled", params)
  }

  override fun onInstallInactive(packageName: String) {
    val params = Arguments.createMap()
    params.putString("packagename", packageName)
    sendEvent(mReactContext, "onInstallInactive", params)
  }

  override fun onInstallLinkSuccess(packageName: String, redirectPath: String) {
    val params = Arguments.createMap()
    params.putString("packagename", packageName)
    params.putString("redirectPath", redirectPath)
    sendEvent(mReactContext, "onInstallLinkSuccess", params)
  }

  /**
   * The permission callbacks carry no data; the event name alone tells JavaScript the outcome.
   */
  override fun onDrawOverPermissionSuccess() {
    val params = Arguments.createMap()
    sendEvent(mReactContext, "onDrawOverPermissionSuccess", params)
  }

  override fun onDrawOverPermissionError() {
    val params = Arguments.createMap()
    sendEvent(mReactContext, "onDrawOverPermissionError", params)
  }

  override fun onUsageStatsPermissionSuccess() {
    val params = Arguments.createMap()
    sendEvent(mReactContext, "onUsageStatsPermissionSuccess", params)
  }

  override fun onUsageStatsPermissionError() {
    val params = Arguments.createMap()
    sendEvent(mReactContext, "onUsageStatsPermissionError", params)
  }

  /**
   * Copies each FenbeZoDevice field into a flat string map under fixed snake_case keys that
   * JavaScript reads; renaming a key here changes the payload contract.
   */
  override fun onDeviceDataReady(device: FenbeZoDevice) {
    val params = Arguments.createMap()
    params.putString("gaid", device.googleAdvertisingId)
    params.putString("gaid_limited", device.googleAdTrackingLimited)
    params.putString("android_id", device.androidId)
    params.putString("app_version", device.appVersion)
    params.putString("app_version_name", device.appVersionName)
    params.putString("country_code", device.countryCode)
    params.putString("device_brand", device.deviceBrand)
    params.putString("device_carrier", device.deviceCarrier)
    params.putString("device_cputype", device.deviceCpuType)
    params.putString("device_model", device.deviceModel)
    params.putString("device_language", device.language)
    params.putString("device_mcc", device.mcc)
    params.putString("device_mnc", device.mnc)
    params.putString("device_osversion", device.osVersion)
    params.putString("device_rooted", device.rooted)
    params.putString("device_elapsedtime", device.elapsedTime)
    params.putString("pn", device.packageName)
    params.putString("device_tz", device.timezone)
    params.putString("device_fingerprint", device.deviceFingerprint)
    params.putString("device_hw", device.deviceHardware)
    params.putString("device_product", device.deviceProduct)
    params.putString("device_board", device.deviceBoard)
    params.putString("device_bl", device.deviceBootloader)
    params.putString("device_brand2", device.deviceBrand2)
    params.putString("device_device", device.deviceDevice)
    params.putString("screen_density", device.screenDensity)
    params.putString("screen_height", device.screenHeight)
    params.putString("screen_width", device.screenWidth)
    params.putString("user_agent", device.userAgent)
    params.putString("install_date", device.installDate)
    params.putString("installer", device.installer)
    params.putString("apps", device.installedApps)
    params.putString("usage", device.appsUsage)
    params.putString("usage7", device.avgUsage7)
    params.putString("usage30", device.avgUsage30)
    params.putString("lowram", device.lowRam)

    sendEvent(mReactContext, "onDeviceDataReady", params)
  }

  override fun resetTrackResult() {
    tchPlugin?.resetTrackResult()
  }

  override fun install(packageName: String, trackingLink: String) {
    tchPlugin?.install(packageName, trackingLink)
  }

  override fun stopTrackService() {
    tchPlugin?.stopTrackService()
  }

  /**
   * JavaScript numbers arrive as Double, so the completed count is truncated to Int when passed
   * on: 3.0 gives 3, and 2.9 gives 2.
   */
  override fun openAndTrack(
    packageName: String,
    gameName: String,
    apiEndpoint: String,
    jwtToken: String,
    username: String,
    unsecure: String,
    integrity: String,
    firstGames: String,
    firstGamesCompletedCount: Double,
    extra: String,
    promise: Promise?
  ) {
    tchPlugin?.openAndTrack(
      packageName,
      gameName,
      apiEndpoint,
      jwtToken,
      username,
      unsecure,
      integrity,
      firstGames,
      firstGamesCompletedCount.toInt(),
      extra
    )
    promise?.resolve(tchPlugin != null)
  }

  override fun setProminentDisclosure(value: String) {
    tchPlugin?.setProminentDisclosure(value)
  }

  override fun setProminentDisclosureAgreedLocation(location: String) {
    tchPlugin?.setProminentDisclosureAgreedLocation(location)
  }

  /**
   * Resolves false both when the plugin reports no access and when `init` has not finished, so
   * callers cannot tell these two cases apart.
   */
  override fun hasUsageAccessPermissionPromise(promise: Promise?) {
    promise?.resolve(tchPlugin?.hasUsageAccess() ?: false)
  }

  override fun hasOverlayDrawPermissionPromise(promise: Promise?) {
    promise?.resolve(tchPlugin?.hasOverlayDrawPermission() ?: false)
  }

  /**
   * Same fallback as the other queries: an uninitialised module always reports the package as not
   * installed.
   */
  override fun isInstalledAppPromise(packageName: String, promise: Promise?) {
    promise?.resolve(tchPlugin?.isInstalledApp(packageName) ?: false)
  }

  override fun refreshDeviceData() {
    tchPlugin?.refreshDeviceData()
  }

  /**
   * Checks many packages in one call off the main thread and answers with a map from package name
   * to installed flag.
   */
  override fun areInstalledAppsPromise(packageNames: ReadableArray, promise: Promise) {
    // Each call creates its own IO scope, so several batches may run at the same time; nothing
    // cancels them when the module is destroyed.
    CoroutineScope(Dispatchers.IO).launch {
      try {
        val pm = mReactContext.packageManager
        val resultMap = Arguments.createMap()

        for (i in 0 until packageNames.size()) {
          val packageName = packageNames.getString(i)

          // A null array entry counts as false and is then skipped, so the result map only
          // contains non-null names; a repeated name just overwrites its own key.
          val isInstalled = packageName?.let { pkg ->
            try {
              // On API 33 and above, the PackageInfoFlags overload is used; older versions take
              // int flags. In both cases a NameNotFoundException is what marks the package as
              // absent.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
              } else {
                pm.getPackageInfo(pkg, 0)
              }
              true
            } catch (e: PackageManager.NameNotFoundException) {
              false
            }
          } ?: false

          if (packageName != null) {
            resultMap.putBoolean(packageName, isInstalled)
          }
        }

        Log.d("ReactNativeFenbeZoPlugin", "resolving areInstalledAppsPromise")
        // The promise is settled on the main thread, matching how the rest of this module answers
        // JavaScript.
        withContext(Dispatchers.Main) {
          promise.resolve(resultMap)
        }

      } catch (e: Exception) {
        // Any other failure while walking the array or querying packages rejects the whole batch
        // with code ERROR_CHECKING_APPS, and no partial result is returned.
        withContext(Dispatchers.Main) {
          promise.reject("ERROR_CHECKING_APPS", "Failed to check installed apps", e)
        }
      }
    }
  }


  override fun requestOverlayDrawPermission() {
    tchPlugin?.requestOverlayDrawPermission()
  }

  override fun manageOverlayDrawPermission() {
    tchPlugin?.manageOverlayDrawPermission()
  }

  override fun requestGaidPermission() {
    tchPlugin?.requestGaidPermission()
  }

  override fun requestUsageAccess() {
    tchPlugin?.requestUsageAccess()
  }

  /**
   * Returns "0" when the plugin has not been initialised or returns null.
   */
  override fun getProminentDisclosure() = tchPlugin?.getProminentDisclosure() ?: "0"

  override fun getName(): String {
    return NAME
  }

  override fun multiply(a: Double, b: Double): Double {
    return a * b
  }

  /**
   * Always returns a map with a "result" key, holding an empty string before init, so JavaScript
   * can read the key without a null check.
   */
  override fun getTrackResult(): WritableMap? {
    val params = Arguments.createMap()

    if (tchPlugin == null) {
      params.putString("result", "")
    } else {
      params.putString("result", tchPlugin?.getTrackResult())
    }

    return params
  }

  companion object {
    const val NAME = "ReactNativeFenbeZoPlugin"
  }

  /**
   * Must be called before the other bridge methods have any effect; the promise settles only after
   * the plugin is created.
   */
  override fun init(masterPackageName: String, promise: Promise) {
    processInit(masterPackageName, promise)
  }

  private fun processInit(masterPackageName: String, promise: Promise) {
    // The loop suspends in `delay` rather than blocking, so the UI thread keeps running while this
    // waits; it has no time limit, and the promise stays pending until an activity appears.
    scope.launch {
      // activity might not be resolved yet
      // let's wait for it
      while (true) {
        // Polled every 100 ms, since the React context may not have an activity attached yet when
        // JavaScript calls `init`.
        val activity = mReactContext.currentActivity
        if (activity != null) {
          // we got our activity,
          // let's initialize
          tchPlugin = FenbeZoPlugin.init(activity, masterPackageName)
          // The listener is attached before device data is gathered, so an `onDeviceDataReady`
          // callback triggered by `gatherDeviceData` reaches this module.
          tchPlugin?.setListener(this@ReactNativeFenbeZoPluginModule)
          tchPlugin?.gatherDeviceData()
          val params = Arguments.createMap()
          params.putBoolean("result", true)
          promise.resolve(params)
          break
        }
        // Check again after 100 ms
        delay(100)
      }
    }
  }
}
