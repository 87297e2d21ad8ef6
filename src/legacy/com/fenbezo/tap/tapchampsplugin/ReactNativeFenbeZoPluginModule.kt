/*
 * Exposes a native tracking plugin to JavaScript: ReactMethod calls are forwarded to the plugin
 * held in tchPlugin, and the plugin's listener callbacks are packed into WritableMaps and emitted
 * as device events. Nothing works until JS calls init, which waits for a current activity, creates
 * the plugin, registers this module as its listener and starts device data gathering. Before that,
 * fire-and-forget methods do nothing, callback queries receive null and promise queries resolve
 * with false or an empty string. Activity results and host lifecycle events are relayed to the
 * plugin through listeners registered in the constructor.
 */
package com.fenbezo.tap.tapchampsplugin

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Bridges FenbeZoPlugin to React Native: JS calls are forwarded to the plugin and plugin
 * callbacks are re-emitted as device events named after the callback.
 */
class ReactNativeFenbeZoPluginModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), LifecycleEventListener, FenbeZoPlugin.FenbeZoPluginListener {

  private val mReactContext : ReactApplicationContext
  /**
   * Stays null until processInit finds an activity; every forwarding method uses a safe call, so
   * calls made before then are silently dropped.
   */
  private var tchPlugin : FenbeZoPlugin? = null

  /**
   * Bound to the main dispatcher, so the polling loop and the plugin's creation run on the UI
   * thread.
   */
  private var scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

  private val mActivityEventListener: ActivityEventListener =
    object : BaseActivityEventListener() {
      override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, intent: Intent?) {
        // Results that arrive before init has created the plugin are discarded.
        tchPlugin?.onActivityResult(requestCode, resultCode, intent)
      }
    }

  init {
    mReactContext = reactContext
    // Registering both listeners here means activity results and lifecycle events reach this
    // module from construction onward, even though tchPlugin may still be null.
    mReactContext.addActivityEventListener(mActivityEventListener)
    mReactContext.addLifecycleEventListener(this)
  }

  private fun sendEvent(reactContext: ReactContext, eventName: String, params: WritableMap?) {
    // Emits through RCTDeviceEventEmitter; each callback below uses its own method name as the
    // event name, so JS subscribes by those names.
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
  }

  /**
   * JS NativeEventEmitter calls addListener and removeListeners on the native module; these no-op
   * methods exist so those calls resolve.
   */
  @ReactMethod
  fun addListener(eventName: String) {
    // Intentionally empty.
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Intentionally empty.
  }

  override fun getName(): String {
    return NAME
  }

  override fun onHostResume() {
    // Each time the host resumes, the plugin's no-argument onTrackingFinished is called; before
    // init this does nothing.
    tchPlugin?.onTrackingFinished()
  }

  override fun onHostPause() {
  }

  override fun onHostDestroy() {
    tchPlugin?.onDestroy()
  }

  /**
   * Plugin callbacks
   */
  override fun onTrackingFinished(packageName: String, timeMS: Long, uuid: String) {
    val params: WritableMap = Arguments.createMap()
    params.putString("packagename", packageName)
    // The duration is narrowed to Int for the map.
    params.putInt("timems", timeMS.toInt())
    params.putString("uuid", uuid)
    val ts = System.currentTimeMillis() / 1000
    // The hash input is the seconds timestamp, the duration and a fixed string, concatenated with
    // no separators: ts=1000 and timeMS=2500 give "10002500" followed by that string, which is
    // then passed to HashUtils.base64Sha256String.
    val validation = HashUtils.base64Sha256String(java.lang.String.format(Locale.US,"%d%d%s", ts, timeMS, "YOUR_HASH_SECRET"))
    params.putInt("timestamp", ts.toInt())
    params.putString("hash", validation)
    sendEvent(mReactContext, "onTrackingFinished", params)
  }
  override fun onInstallStart(packageName: String) {
    val params: WritableMap = Arguments.createMap()
    params.putString("packagename", packageName)
    sendEvent(mReactContext, "onInstallStart", params)
  }
  override fun onInstallProgress(packageName: String, progress: Float) {
    val params: WritableMap = Arguments.createMap()
    params.putString("packagename", packageName)
    // Scales the fraction to a truncated percentage: 0.456 becomes 45.6, sent as 45.
    params.putInt("progress", (progress * 100.0).toInt())
    sendEvent(mReactContext, "onInstallProgress", params)
  }
  override fun onInstallSuccess(packageName: String) {
    val params: WritableMap = Arguments.createMap()
    params.putString("packagename", packageName)
    sendEvent(mReactContext, "onInstallSuccess", params)
  }
  override fun onInstallCancelled(packageName: String) {
    val params: WritableMap = Arguments.createMap()
    params.putString("packagename", packageName)
    sendEvent(mReactContext, "onInstallCancelled", params)
  }
  override fun onInstallInactive(packageName: String) {
    val params: WritableMap = Arguments.createMap()
    params.putString("packagename", packageName)
    sendEvent(mReactContext, "onInstallInactive", params)
  }
  override fun onInstallLinkSuccess(packageName: String, redirectPath: String) {
    val params: WritableMap = Arguments.createMap()
    params.putString("packagename", packageName)
    params.putString("redirectPath", redirectPath)
    sendEvent(mReactContext, "onInstallLinkSuccess", params)
  }

  override fun onDrawOverPermissionSuccess() {
    // Permission outcomes carry no data; an empty map is still sent so JS handlers always receive
    // an object.
    val params: WritableMap = Arguments.createMap()
    sendEvent(mReactContext, "onDrawOverPermissionSuccess", params)
  }
  override fun onDrawOverPermissionError() {
    val params: WritableMap = Arguments.createMap()
    sendEvent(mReactContext, "onDrawOverPermissionError", params)
  }
  override fun onUsageStatsPermissionSuccess() {
    val params: WritableMap = Arguments.createMap()
    sendEvent(mReactContext, "onUsageStatsPermissionSuccess", params)
  }
  override fun onUsageStatsPermissionError() {
    val params: WritableMap = Arguments.createMap()
    sendEvent(mReactContext, "onUsageStatsPermissionError", params)
  }
  override fun onDeviceDataReady(d: FenbeZoDevice) {
    val params: WritableMap = Arguments.createMap()
    // Flattens every device getter into string entries; JS key names differ from the getter names,
    // such as getInstalledApps becoming "apps" and getAppsUsage becoming "usage".
    params.putString("gaid", d.getGoogleAdvertisingId())
    params.putString("gaid_limited", d.getGoogleAdTrackingLimited())
    params.putString("android_id", d.getAndroidId())
    params.putString("app_version", d.getAppVersion())
    params.putString("app_version_name", d.getAppVersionName())
    params.putString("country_code", d.getCountryCode())
    params.putString("device_brand", d.getDeviceBrand())
    params.putString("device_carrier", d.getDeviceCarrier())
    params.putString("device_cputype", d.getDeviceCpuType())
    params.putString("device_model", d.getDeviceModel())
    params.putString("device_language", d.getLanguage())
    params.putString("device_mcc", d.getMcc())
    params.putString("device_mnc", d.getMnc())
    params.putString("device_osversion", d.getOsVersion())
    params.putString("device_rooted", d.getRooted())
    params.putString("device_elapsedtime", d.getElapsedTime())
    params.putString("pn", d.getPackageName())
    params.putString("device_tz", d.getTimezone())
    params.putString("device_fingerprint", d.getDeviceFingerprint())
    params.putString("device_hw", d.getDeviceHardware())
    params.putString("device_product", d.getDeviceProduct())
    params.putString("device_board", d.getDeviceBoard())
    params.putString("device_bl", d.getDeviceBootloader())
    params.putString("device_brand2", d.getDeviceBrand2())
    params.putString("device_device", d.getDeviceDevice())
    params.putString("screen_density", d.getScreenDensity())
    params.putString("screen_height", d.getScreenHeight())
    params.putString("screen_width", d.getScreenWidth())
    params.putString("user_agent", d.getUserAgent())
    params.putString("install_date", d.getInstallDate())
    params.putString("installer", d.getInstaller())
    params.putString("apps", d.getInstalledApps())
    params.putString("usage", d.getAppsUsage())
    params.putString("usage7", d.getAvgUsage7())
    params.putString("usage30", d.getAvgUsage30())
    sendEvent(mReactContext, "onDeviceDataReady", params)
  }

  @ReactMethod
  fun openAndTrack(packageName: String, gameName: String, apiEndpoint: String, jwtToken: String, username: String, unsecure: String) {
    tchPlugin?.openAndTrack(packageName, gameName, apiEndpoint, jwtToken, username, unsecure)
  }

  @ReactMethod
  fun install(packageName: String, trackingLink: String) {
    tchPlugin?.install(packageName, trackingLink)
  }

  @ReactMethod
  fun requestGaidPermission() {
    tchPlugin?.requestGaidPermission()
  }

  @ReactMethod
  fun requestOverlayDrawPermission() {
    tchPlugin?.requestOverlayDrawPermission()
  }

  @ReactMethod
  fun manageOverlayDrawPermission() {
    tchPlugin?.manageOverlayDrawPermission()
  }

  @ReactMethod
  fun requestUsageAccess() {
    tchPlugin?.requestUsageAccess()
  }

  @ReactMethod
  fun hasOverlayDrawPermission(cb: Callback?) {
    // Before init the safe call yields null, so the callback is invoked with null rather than
    // false.
    cb?.invoke(tchPlugin?.hasOverlayDrawPermission())
  }

  @ReactMethod
  fun hasOverlayDrawPermissionPromise(promise: Promise?) {
    if (promise != null) {
      val param: WritableMap = Arguments.createMap()
      // Unlike the callback variant, a missing plugin resolves as false; a null promise leaves the
      // call with no reply.
      param.putBoolean("result", tchPlugin?.hasOverlayDrawPermission() ?: false)
      promise.resolve(param)
    }
  }

  @ReactMethod
  fun hasUsageAccessPermission(cb: Callback?) {
    cb?.invoke(tchPlugin?.hasUsageAccess())
  }

  @ReactMethod
  fun hasUsageAccessPermissionPromise(promise: Promise?) {
    if (promise != null) {
      val param: WritableMap = Arguments.createMap()
      param.putBoolean("result", tchPlugin?.hasUsageAccess() ?: false)
      promise.resolve(param)
    }
  }

  @ReactMethod
  fun isNetworkAvailable(cb: Callback?) {
    cb?.invoke(tchPlugin?.isNetworkAvailable())
  }

  @ReactMethod
  fun isNetworkAvailablePromise(promise: Promise?) {
    if (promise != null) {
      val param: WritableMap = Arguments.createMap()
      param.putBoolean("result", tchPlugin?.isNetworkAvailable() ?: false)
      promise.resolve(param)
    }
  }

  @ReactMethod
  fun isInstalledApp(packageName: String?, cb: Callback?) {
    // A null package name is replaced by an empty string before the lookup.
    cb?.invoke(tchPlugin?.isInstalledApp(packageName ?: ""))
  }

  @ReactMethod
  fun isInstalledAppPromise(packageName: String?, promise: Promise?) {
    if (promise != null) {
      val param: WritableMap = Arguments.createMap()
      param.putBoolean("result", tchPlugin?.isInstalledApp(packageName ?: "") ?: false)
      promise.resolve(param)
    }
  }

  @ReactMethod
  fun getTrackResult(promise: Promise?) {
    if (promise != null) {
      val param: WritableMap = Arguments.createMap()
      // Before init the result is an empty string so JS always gets a string field.
      if (tchPlugin == null) {
        param.putString("result", "")
      } else {
        param.putString("result", tchPlugin?.getTrackResult())
      }
      promise.resolve(param)
    }
  }

  @ReactMethod
  fun resetTrackResult() {
    tchPlugin?.resetTrackResult()
  }

  @ReactMethod
  fun refreshDeviceData() {
    tchPlugin?.refreshDeviceData()
  }

  @ReactMethod
  fun getProminentDisclosure(promise: Promise?) {
    if (promise != null) {
      val param: WritableMap = Arguments.createMap()
      if (tchPlugin == null) {
        param.putString("result", "")
      } else {
        param.putString("result", tchPlugin?.getProminentDisclosure())
      }
      promise.resolve(param)
    }
  }

  @ReactMethod
  fun setProminentDisclosure(value: String) {
    // Only the exact string "1" maps to "1"; anything else, such as "true" or "yes", is stored as
    // "0".
    tchPlugin?.setProminentDisclosure(if (value == "1") "1" else "0")
  }

  @ReactMethod
  fun setProminentDisclosureAgreedLocation(location: String?) {
    tchPlugin?.setProminentDisclosureAgreedLocation(location)
  }

  @ReactMethod
  fun stopTrackService() {
    tchPlugin?.stopTrackService()
  }

  @ReactMethod
  fun init(masterPackageName: String, promise: Promise) {
    // Resolution is deferred: the promise settles only once an activity has been found.
    processInit(masterPackageName, promise)
  }

  @ReactMethod
  fun multiply(a: Double, b: Double, promise: Promise) {
    // Resolves with the plain product, for example 3 and 4 give 12, without touching the plugin.
    promise.resolve(a * b)
  }

  private fun processInit(masterPackageName: String, promise: Promise) {
    // Poll until an activity is available, then initialise the plugin with it
    scope.launch  {
      // Polls every 100 ms with no limit, so if no activity ever becomes current the promise is
      // never settled; there is no reject path.
      while (true) {
        val activity: Activity? = mReactContext.currentActivity
        if (activity != null) {
          // Each successful init replaces tchPlugin, so a second init call swaps in a new plugin
          // instance.
          tchPlugin = FenbeZoPlugin.init(activity, masterPackageName)
          // The listener must be set before gatherDeviceData so the resulting onDeviceDataReady
          // callback reaches this module.
          tchPlugin?.setListener(this@ReactNativeFenbeZoPluginModule)
          tchPlugin?.gatherDeviceData()
          val map: WritableMap = Arguments.createMap()
          map.putBoolean("result", true)
          // The result map is always true; failures inside plugin creation surface as exceptions,
          // not as a false result.
          promise.resolve(map)
          break
        }
        delay(100)
      }
    }
  }

  companion object {
    const val NAME = "ReactNativeFenbeZoPlugin"
  }
}
