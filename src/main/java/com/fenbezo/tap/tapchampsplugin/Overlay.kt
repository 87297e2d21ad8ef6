/*
 * Handles the permission to draw over other apps for one activity. requestOverlayDrawPermission
 * opens the system settings screen for this package and starts a background loop that checks the
 * permission every 200 ms. Once the permission is granted, the loop relaunches the activity and
 * calls the listener's success callback; after three minutes it reports an error instead. The
 * activity must forward onActivityResult here so that coming back from settings without the
 * permission also reports an error. The static helpers log each launch and skip null intents.
 */
package com.fenbezo.tap.tapchampsplugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.safedk.android.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Overlay(private val mAct: Activity, private val mMasterPackageName: String) {
  /**
   * Coroutines launched here default to the main thread; the polling loop moves itself to
   * Dispatchers.Default and switches back only to start the activity.
   */
  private val scope = CoroutineScope(Dispatchers.Main)

  companion object {
    fun hasOverlayDrawPermission(ctx: Context): Boolean {
      return Settings.canDrawOverlays(ctx)
    }

    @JvmStatic
    fun safedkStartActivityForResult(activity: Activity, intent: Intent?, requestCode: Int) {
      Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V")
      if (intent == null) {
        return
      }
      activity.startActivityForResult(intent, requestCode)
    }

    @JvmStatic
    fun safedkStartActivity(activity: Activity, intent: Intent?) {
      Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
      if (intent == null) {
        return
      }
      activity.startActivity(intent)
    }
  }

  // Polls until the overlay permission is granted, then brings the activity back; gives up after three minutes.
  private fun checkSettingOn(act: Activity, listener: FenbeZoPlugin.FenbeZoPluginListener?) {
    scope.launch(Dispatchers.Default) {
      val startTime = System.currentTimeMillis()
      while (true) {
        if (hasOverlayDrawPermission()) {
          withContext(Dispatchers.Main) {
            // Targets the activity's own class, so the app comes back to the front after the user
            // leaves the settings screen.
            val intent = Intent(act, act.javaClass)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            safedkStartActivity( act, intent )
            listener?.onDrawOverPermissionSuccess()
          }
          break
        }
        // 1000 * 60 * 3 = 180000 ms. This error callback runs on the background dispatcher, not on
        // the main thread.
        if (System.currentTimeMillis() - startTime > (1000L * 60 * 3)) {
          listener?.onDrawOverPermissionError()
          break
        }
        delay(200L)
      }
    }
  }

  fun onActivityResult(listener: FenbeZoPlugin.FenbeZoPluginListener?, requestCode: Int, resultCode: Int, data: Intent? ) {
    if( requestCode == Constants.CODES.REQUEST_CODE_DRAWOVER ) {
      // Only failure is reported here, while the permission is still missing (the settings screen
      // never returns RESULT_OK). Success is left to the polling loop.
      if( resultCode != Activity.RESULT_OK && !hasOverlayDrawPermission() ) {
        listener?.onDrawOverPermissionError()
      }
    }
  }

  fun hasOverlayDrawPermission(): Boolean {
    return hasOverlayDrawPermission(mAct)
  }

  fun requestOverlayDrawPermission(listener: FenbeZoPlugin.FenbeZoPluginListener?) {
    // If the permission is already held, nothing is opened and the listener gets no callback.
    if( !Settings.canDrawOverlays(mAct) ) {
      val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + mAct.packageName));
      safedkStartActivityForResult(mAct, intent, Constants.CODES.REQUEST_CODE_DRAWOVER)
      checkSettingOn(mAct, listener)
    }
  }

  /**
   * Opens settings whatever the current state and starts no polling, so only onActivityResult can
   * report back.
   */
  fun manageOverlayDrawPermission( ) {
    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:" + mAct.packageName));

    safedkStartActivityForResult(mAct, intent, Constants.CODES.REQUEST_CODE_DRAWOVER )
  }


}
