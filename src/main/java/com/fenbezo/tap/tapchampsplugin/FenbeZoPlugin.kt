/*
 * Wraps a host Activity so it can launch an installed app, have OverlayService time how long that
 * app runs, and relay permission, install, device-data and tracking callbacks to one
 * FenbeZoPluginListener. The companion init builds the instance; the constructor creates the
 * UsageStats, Overlay and Install helpers, opens an encrypted preference store and binds to
 * OverlayService if it is already running. Talk with the service goes through Messengers:
 * mConnection sets mService and the bound flag, requests go out as integer message codes, and
 * IncomingHandler answers on the main looper. Coroutines that must wait for the binding poll bound
 * every 100 ms, and onDestroy unbinds, cancels those waits and forwards to Install.
 */
package com.fenbezo.tap.tapchampsplugin

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.text.format.DateFormat

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.safedk.android.utils.Logger

import java.io.IOException
import java.security.GeneralSecurityException
import java.util.Calendar
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come only from the companion init; the Activity passed
 * in is kept in mAct and used for binding, starting activities and package lookups.
 */
class FenbeZoPlugin private constructor(activity: Activity, masterPackageName: String) {
    /**
     * Used both as the target package of the track Intent and as an extra passed to the service.
     */
    private var masterPackageName: String? = null
    /**
     * The three helpers are built in init from the same activity and masterPackageName, and each
     * receives the listener at the moment of a call.
     */
    private var mUsageStats: UsageStats
    private lateinit var mOverlay: Overlay
    private lateinit var mInstall: Install
    private lateinit var mAct: Activity
    private var listener: FenbeZoPluginListener? = null
    private var mDeviceData: FenbeZoDevice? = null
    /**
     * Wall-clock milliseconds at which openAndTrack last launched an app; 0 means no request is
     * pending, and it is reset to 0 when the service reports code 3.
     */
    private var mTrackingStarted: Long = 0L
    /**
     * Package name handed to the listener when the service reports that tracking finished; cleared
     * at the same time.
     */
    private var mPackageNameToTrack = ""
    /**
     * Set true only in onServiceConnected and cleared on disconnect or unbind; the waiting
     * coroutines poll it.
     */
    private var bound: Boolean = false
    /**
     * Stays null if creating the encrypted store throws, so every read falls back to its default
     * and every write is skipped.
     */
    private var sharedPrefs: SharedPreferences? = null


    /**
     * Does nothing unless bound; otherwise it tells the service this client is leaving, then drops
     * the connection, with exit true only from stopTrackService.
     */
    private fun doUnbindService(exit: Boolean) {
        if (bound) {
            // If we have received the service, and hence registered with
            // it, then now is the time to unregister.
            if (mService != null) {

                try {
                    // 7 asks the service to exit, 2 only unregisters this client
                    val what = if (exit) 7 else 2
                    val msg: Message = Message.obtain(null, what)
                    // replyTo lets the service match the message to the Messenger this client
                    // registered with.
                    msg.replyTo = mMessenger
                    mService?.send(msg)
                } catch (e: RemoteException) {
                    // There is nothing special we need to do if the
                    // service has crashed.
                }
            }

            // Detach our existing connection.
            try {
                // Any exception from unbinding is swallowed so the state below is still cleared.
                mAct.unbindService(mConnection)
            } catch (e: java.lang.Exception) {

            }
            // Cleared here because a deliberate unbind does not trigger onServiceDisconnected;
            // without it, later doBindService calls would be skipped as if still connected.
            bound = false
            mService = null
        }
    }
    private var mService: Messenger? = null
    /**
     * Flags are 0, so binding does not create the service; the connection only completes once the
     * service has been started, which is why callers check isMyServiceRunning or start it first.
     */
    private fun doBindService() {
        if (!bound) {
            mAct.bindService(
                Intent(
                    mAct,
                    OverlayService::class.java
                ), mConnection, 0
            )
        }
    }

    /**
     * Passes false, so the service receives code 2 rather than the exit code 7.
     */
    fun onDestroy() {
        doUnbindService(false)
        // Loops still waiting for the binding just ended stop here.
        scope.coroutineContext.cancelChildren()
        mInstall.onDestroy()
    }

    /**
     * Uses the Main dispatcher, but the waiting loops are launched on Default; cancelChildren in
     * onDestroy stops them while leaving the scope usable for later launches.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * Put into replyTo of the register and unregister messages so the service can answer with
     * codes 3 and 6, handled by IncomingHandler.
     */
    private val mMessenger =
        Messenger(IncomingHandler())
    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            mService = Messenger(service)
            // Once this is true, loops waiting in openAndTrack or onTrackingFinished exit on their
            // next 100 ms check and send through the mService set just above.
            bound = true
            try {
                // register this client with the service
                val msg: Message =
                    Message.obtain(null, 1)
                msg.replyTo = mMessenger
                mService?.send(msg)
            } catch (e: RemoteException) {
                // In this case the service has crashed before we could even
                // do anything with it; we can count on soon being
                // disconnected (and then reconnected if it can be restarted)
                // so there is no need to do anything here.
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null
            bound = false
        }
    }

    /**
     * mAct is assigned first because the key builder, the preference store and doBindService all
     * use it.
     */
    init {
        mAct = activity
        this.masterPackageName = masterPackageName
        mUsageStats = UsageStats(activity)
        mOverlay = Overlay(activity, masterPackageName)
        mInstall = Install(activity, masterPackageName)


        // Any failure is printed and construction continues with sharedPrefs left null.
        try {
            // Although you can define your own key generation parameter specification, it's
            // recommended that you use the value specified here.

            val masterKey =
                MasterKey.Builder(mAct)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()

            // Keys are encrypted deterministically with AES256_SIV so lookups by name still work,
            // and values with AES256_GCM, under a master key held in the Android Keystore.
            sharedPrefs = EncryptedSharedPreferences.create(
                mAct,
                "fenbezo_plugin_data.txt",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )

        } catch (e: GeneralSecurityException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reconnects to a service that is already running, so mService becomes usable without
        // starting it again.
        if (ServiceUtils.isMyServiceRunning(
                OverlayService::class.java,
                mAct
            )
        ) doBindService()

    }

    /**
     * Hands the listener current at call time to Install along with the package and link.
     */
    fun install(packageName: String, trackingLink: String) {
        mInstall.install(packageName, trackingLink, listener)
    }

    /**
     * Launches packageName and asks OverlayService to time it, either by messaging a running
     * service or by starting it with the same data as extras. Example: a call at t=0 sets
     * mTrackingStarted; a second call at t=4000 returns at once, one at t=11000 proceeds; after
     * code 3 resets it to 0 the guard is off immediately.
     */
    fun openAndTrack(
        packageName: String,
        gameName: String,
        apiEndpoint: String,
        jwtToken: String,
        username: String,
        unsecure: String,
        integrity: String,
        firstGames: String,
        firstGamesCompletedCount: Int,
        extra: String
    ) {
        // same app request is blocked for 10 seconds
        if (mTrackingStarted > 0 && System.currentTimeMillis() - mTrackingStarted < 1000 * 10) return
        // Null when the package is not installed or has no launcher activity; then nothing happens
        // and the timestamp is not updated.
        val launchIntent = mAct.packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntent != null) { //null pointer check in case package name was not found
            // Recorded before any message is sent so a later code 3 reports this package.
            mPackageNameToTrack = packageName
            mTrackingStarted = System.currentTimeMillis()
            if (ServiceUtils.isMyServiceRunning(
                    OverlayService::class.java,
                    mAct
                )
            ) {
                // Only this path adds type "track"; the Intent travels as the obj of message code
                // 4.
                val msgIntent = Intent()
                msgIntent.setPackage(masterPackageName)
                msgIntent.putExtra("type", "track")
                msgIntent.putExtra("masterPackageName", masterPackageName)
                msgIntent.putExtra("packageName", mPackageNameToTrack)
                msgIntent.putExtra("gameName", gameName)
                msgIntent.putExtra("unsecure", unsecure)
                msgIntent.putExtra("apiEndpoint", apiEndpoint)
                msgIntent.putExtra("jwtToken", jwtToken)
                msgIntent.putExtra("username", username)
                msgIntent.putExtra("trackingStartedAt", mTrackingStarted)
                // A fresh uuid per request, separate from the one IncomingHandler creates for the
                // listener callback.
                msgIntent.putExtra("uuid", UUID.randomUUID().toString())
                msgIntent.putExtra("integrity", integrity)
                msgIntent.putExtra("firstGames", firstGames)
                msgIntent.putExtra("firstGamesCompletedCount", firstGamesCompletedCount)
                msgIntent.putExtra("extra", extra)
                // The polling loop has no timeout; it ends when binding completes or onDestroy
                // cancels it, and the app launch below does not wait for it.
                if (!this.bound) {
                    // wait until the service is bound, then start tracking
                    scope.launch(Dispatchers.Default) {
                        while (true) {
                            if (this@FenbeZoPlugin.bound) break;
                            delay(100);
                        }

                        try {
                            val msg: Message = Message.obtain(
                                null,
                                4, msgIntent
                            )
                            mService?.send(msg);
                        } catch (e: RemoteException) {
                            // There is nothing special we need to do if the
                            // service has crashed.
                        }
                    }
                } else {
                    try {
                        val msg: Message = Message.obtain(
                            null,
                            4, msgIntent
                        )
                        mService?.send(msg);
                    } catch (e: RemoteException) {
                        // There is nothing special we need to do if the
                        // service has crashed.
                    }
                }
            } else {
                // The service is not running, so everything travels as start extras instead of a
                // code 4 message.
                val serviceIntent = Intent(mAct, OverlayService::class.java)
                serviceIntent.putExtra("packageName", packageName)
                serviceIntent.putExtra("masterPackageName", masterPackageName)
                serviceIntent.putExtra("gameName", gameName)
                serviceIntent.putExtra("apiEndpoint", apiEndpoint)
                serviceIntent.putExtra("jwtToken", jwtToken)
                serviceIntent.putExtra("trackingStartedAt", mTrackingStarted)
                serviceIntent.putExtra("username", username)
                serviceIntent.putExtra("unsecure", unsecure)
                serviceIntent.putExtra("uuid", UUID.randomUUID().toString())
                serviceIntent.putExtra("integrity", integrity)
                serviceIntent.putExtra("firstGames", firstGames)
                serviceIntent.putExtra("firstGamesCompletedCount", firstGamesCompletedCount)
                serviceIntent.putExtra("extra", extra)
                // From API 26 a service started from the background must be started as a
                // foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mAct.startForegroundService(serviceIntent)
                } else {
                    mAct.startService(serviceIntent)
                }
                // Binding after the start lets later messages such as code 5 and the replies with
                // codes 3 and 6 flow.
                doBindService()
            }
            // Reached in both paths, so the target app opens even while the code 4 message is
            // still waiting for the binding.
            safedkStartActivity(mAct, launchIntent)
        }
    }

    /**
     * Uses the same launch-intent test as openAndTrack, so a package without a launcher activity
     * counts as not installed.
     */
    fun isInstalledApp(packageName: String): Boolean {
        if (packageName == "") return false
        return mAct.packageManager.getLaunchIntentForPackage(packageName) != null
    }

    /**
     * Sends code 5 once bound and does nothing if the service is not running. The waiting
     * coroutine is launched before doBindService so the message goes out right after the
     * connection arrives; when already bound, doBindService does nothing and the loop exits on its
     * first check.
     */
    fun onTrackingFinished() {
        if (ServiceUtils.isMyServiceRunning(
                OverlayService::class.java,
                mAct
            )
        ) {
            scope.launch(Dispatchers.Default) {
                while (true) {
                    if (this@FenbeZoPlugin.bound) break;
                    delay(100);
                }

                try {
                    val msg: Message =
                        Message.obtain(null, 5)
                    mService?.send(msg)
                } catch (e: RemoteException) {
                    // There is nothing special we need to do if the
                    // service has crashed.
                }
            }
            doBindService()
        }
    }


    /**
     * Looks only at the transport type of the active network: Wi-Fi, cellular, Ethernet or
     * Bluetooth yields true, anything else or no active network yields false.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivity = mAct.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val network = connectivity.activeNetwork ?: return false
        val capabilities = connectivity.getNetworkCapabilities(network)

        return if(capabilities == null) {
            false
        } else {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        }
    }

    /**
     * Both helpers receive every result together with the current listener.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mUsageStats.onActivityResult(listener, requestCode, resultCode, data)
        mOverlay.onActivityResult(listener, requestCode, resultCode, data)
    }

    /**
     * Opens the system ads privacy settings by action string; no result is awaited.
     */
    fun requestGaidPermission() {
        val intent = Intent("com.google.android.gms.settings.ADS_PRIVACY")
        safedkStartActivity(mAct, intent)
    }

    /**
     * A usage-access success is forwarded to the listener and then chains into the overlay request
     * if that permission is missing. All other callbacks of this adapter are empty, so a
     * usage-access error never reaches the listener.
     */
    fun requestUsageAccess() {
        mUsageStats.requestUsageAccess(object : FenbeZoPluginListener {
            override fun onUsageStatsPermissionSuccess() {
                listener?.onUsageStatsPermissionSuccess()
                if (!mOverlay.hasOverlayDrawPermission()) mOverlay.requestOverlayDrawPermission(
                    listener
                )
            }

            override fun onUsageStatsPermissionError() {

            }

            override fun onDrawOverPermissionSuccess() {

            }

            override fun onDrawOverPermissionError() {

            }

            override fun onInstallStart(packageName: String) {

            }

            override fun onInstallProgress(packageName: String, progress: Float) {

            }

            override fun onInstallSuccess(packageName: String) {

            }

            override fun onInstallCancelled(packageName: String) {

            }
            override fun onInstallInactive(packageName: String) {

            }

            override fun onInstallLinkSuccess(packageName: String, redirectPath: String) {

            }

            override fun onDeviceDataReady(device: FenbeZoDevice) {

            }

            override fun onTrackingFinished(packageName: String, timeMS: Long, uuid: String) {

            }
        })
    }

    /**
     * Mirror of requestUsageAccess: an overlay success is forwarded and then chains into the
     * usage-access request, this time passing the real listener, while an overlay error is
     * dropped.
     */
    fun requestOverlayDrawPermission() {
        mOverlay.requestOverlayDrawPermission(object : FenbeZoPluginListener {
            override fun onUsageStatsPermissionSuccess() {

            }

            override fun onUsageStatsPermissionError() {

            }

            override fun onDrawOverPermissionSuccess() {
                listener?.onDrawOverPermissionSuccess()
                if (!mUsageStats.hasUsageAccess()) mUsageStats.requestUsageAccess(listener)
            }

            override fun onDrawOverPermissionError() {

            }

            override fun onInstallStart(packageName: String) {

            }

            override fun onInstallProgress(packageName: String, progress: Float) {

            }

            override fun onInstallSuccess(packageName: String) {

            }

            override fun onInstallCancelled(packageName: String) {

            }

            override fun onInstallInactive(packageName: String) {

            }

            override fun onInstallLinkSuccess(packageName: String, redirectPath: String) {

            }

            override fun onDeviceDataReady(device: FenbeZoDevice) {

            }

            override fun onTrackingFinished(packageName: String, timeMS: Long, uuid: String) {

            }
        })
    }

    fun manageOverlayDrawPermission() {
        mOverlay.manageOverlayDrawPermission()
    }

    /**
     * Both checks delegate directly and keep no cached state here.
     */
    fun hasOverlayDrawPermission() = mOverlay.hasOverlayDrawPermission()
    fun hasUsageAccess() = mUsageStats.hasUsageAccess()

    /**
     * Callbacks read this field when they fire, but helpers given the listener earlier keep the
     * one they were given.
     */
    fun setListener(listener: FenbeZoPluginListener?) {
        this.listener = listener
    }


    /**
     * Builds the device data only once; later calls do nothing, and refreshDeviceData is the way
     * to reload it.
     */
    fun gatherDeviceData() {
        if(mDeviceData == null) mDeviceData = FenbeZoDevice(mAct, listener)
    }

    fun getTrackResult() : String {
        // Returns an empty string when the key is absent or the store could not be opened.
        return sharedPrefs?.getString("track_result", "") ?: ""
    }
    fun resetTrackResult() {
        sharedPrefs?.edit()?.remove("track_result")?.apply()
    }


    fun stopTrackService() {
        // Sends exit code 7 before unbinding; does nothing when not bound.
        doUnbindService(true);
    }

    fun getProminentDisclosure(): String {
        // Defaults to "0" when unset or when the store is unavailable.
        return sharedPrefs?.getString("prominent_disclosure_new", "0") ?: "0"
    }

    fun setProminentDisclosure(value: String?) {
        // Any value other than "1" is stored as "0"; commit writes synchronously before
        // refreshData runs, and the refresh only happens if gatherDeviceData has run.
        sharedPrefs?.edit()?.putString("prominent_disclosure_new", if(value=="1") "1" else "0")?.commit()
        mDeviceData?.refreshData(listener)
    }

    fun setProminentDisclosureAgreedLocation(location: String?) {
        // A null location removes the key, as putString with null does in SharedPreferences.
        sharedPrefs?.edit()?.putString("prominent_disclosure_new_location", location)?.commit()
    }

    fun refreshDeviceData() {
        mDeviceData?.refreshData(listener)
    }
    /**
     * Bound to the main looper, so listener callbacks from the service run on the main thread.
     */
    inner class IncomingHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // tracking finished, obj holds the tracked time in ms
                3 -> {
                    // The service puts the elapsed time as a Long in obj; the listener gets the
                    // package recorded by openAndTrack and a new uuid.
                    val timeMS: Long = msg.obj as Long
                    listener?.onTrackingFinished(
                        mPackageNameToTrack,
                        timeMS,
                        UUID.randomUUID().toString()
                    )
                    // Resetting the timestamp lets the next openAndTrack pass the 10-second guard
                    // at once.
                    mTrackingStarted = 0
                    mPackageNameToTrack = ""
                }
                // tracking state reply from the service
                6 -> {
                    val msgIntent = msg.obj as Intent

                    val isTracking = msgIntent.getBooleanExtra("isTracking", false);
                    val ms = msgIntent.getLongExtra("ms", 0);

                    // Only an active session with positive elapsed time triggers a code 5 reply,
                    // the same code onTrackingFinished sends; for example isTracking true with ms
                    // 0 sends nothing.
                    if (isTracking && ms > 0) {
                        try {
                            val msg2: Message =
                                Message.obtain(null, 5)
                            mService?.send(msg2)
                        } catch (e: RemoteException) {
                            // There is nothing special we need to do if the
                            // service has crashed.
                        }
                    }
                }
                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * Every callback is abstract, so the adapters in requestUsageAccess and
     * requestOverlayDrawPermission implement all of them, most with empty bodies.
     */
    interface FenbeZoPluginListener {
        fun onUsageStatsPermissionSuccess()
        fun onUsageStatsPermissionError()
        fun onDrawOverPermissionSuccess()
        fun onDrawOverPermissionError()
        fun onInstallStart(packageName: String)
        fun onInstallProgress(packageName: String, progress: Float)
        fun onInstallSuccess(packageName: String)
        fun onInstallCancelled(packageName: String)
        fun onInstallInactive(packageName: String)
        fun onInstallLinkSuccess(packageName: String, redirectPath: String)
        fun onDeviceDataReady(device: FenbeZoDevice)
        fun onTrackingFinished(packageName: String, timeMS: Long, uuid: String)
    }

    companion object {
        /**
         * Overwritten by each init call, so it always holds the most recently built instance.
         */
        private lateinit var instance: FenbeZoPlugin

        /**
         * Launches the calling app's own launcher activity; if there is none, safedkStartActivity
         * skips the start.
         */
        fun openFenbezo(ctx: Context) {
            val launchIntent = ctx.packageManager.getLaunchIntentForPackage(ctx.applicationContext.packageName)
            safedkStartActivity(ctx, launchIntent)
        }

        /**
         * Formats in the device time zone; "hh" is the 12-hour field and the pattern has no AM/PM
         * marker.
         */
        private fun toStringDate(timestamp: Long): String {
            val calendar = Calendar.getInstance(Locale.ENGLISH)
            calendar.timeInMillis = timestamp
            return DateFormat.format("dd-MM-yyyy hh:mm:ss", calendar).toString()
        }

        /**
         * Synchronized, so concurrent calls build instances one at a time and the last one stays
         * in instance.
         */
        @Synchronized
        fun init(activity: Activity, masterPackageName: String): FenbeZoPlugin {
            instance = FenbeZoPlugin(activity, masterPackageName)
            return instance
        }

        /**
         * Logs a fixed line through the imported Logger, then starts the activity; a null intent
         * is skipped, so callers can pass getLaunchIntentForPackage results directly.
         */
        fun safedkStartActivity(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
