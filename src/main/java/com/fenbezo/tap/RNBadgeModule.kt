/*
 * Shows a badge count on Android by posting one notification whose number field the launcher can
 * use as a badge. setBadgeCount first cancels every notification the app has posted. For a
 * positive count, it then builds a notification on the "new_games" channel that reopens
 * MainActivity when tapped. Nothing happens below Android O, and the notification is posted only
 * when the notification permission is granted.
 */
package com.fenbezo.tap

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = RNBadgeModule.NAME)
class RNBadgeModule(reactContext: ReactApplicationContext) :
  NativeBadgeSpec(reactContext) {

  companion object {
    const val NAME = "RNBadge"
  }

  override fun setBadgeCount(count: Double) {
    val context = reactApplicationContext.applicationContext

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val notificationManager = NotificationManagerCompat.from(context)
      // cancelAll removes all of the app's notifications, not just this one, so a count of zero or
      // less leaves none showing and clears the badge.
      notificationManager.cancelAll()
      
      if (count > 0) {
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls; from
        // Android S a mutability flag must be given, so FLAG_IMMUTABLE is added there.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent,   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
          PendingIntent.FLAG_UPDATE_CURRENT
        })
        // count arrives as a Double; the text and setNumber both show it truncated (3.0 gives 3).
        val notification = NotificationCompat.Builder(context, "new_games")
          .setContentTitle(reactApplicationContext.getString(R.string.newGames).uppercase())
          .setContentText("${count.toInt()} ${reactApplicationContext.getString(R.string.newGames)}")
          .setSmallIcon(R.drawable.ic_launcher)
          .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
          .setNumber(count.toInt())
          .setContentIntent(pendingIntent)
          .setAutoCancel(true)
          .build()
  
        if (
        ActivityCompat.checkSelfPermission(
         reactApplicationContext, "android.permission.POST_NOTIFICATIONS"
        ) == PackageManager.PERMISSION_GRANTED
        ) {
          // The fixed id 0 means a repeat call replaces the earlier notification instead of adding
          // another.
          notificationManager.notify(0, notification)
        }
      }
    }
  }
}
