/*
 * Each triggerTurnAlert checks the notification permission, makes sure the channel exists, and
 * posts under one fixed id, so a new alert replaces the previous one rather than stacking. Tapping
 * it opens the app's launch activity.
 */
package com.example.network

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Posts the turn alert as a high-priority notification on its own channel. Without
 * POST_NOTIFICATIONS (Android 13+) nothing is posted.
 */
class TurnAlertNotifier(context: Context) {
    companion object {
        private const val CHANNEL_ID = "nobat_turn_alerts"
        private const val NOTIFICATION_ID = 4201
    }

    /**
     * The application context is kept, so the Activity or Service passed in is not held.
     */
    private val appContext = context.applicationContext

    fun triggerTurnAlert(title: String, message: String) {
        // Below Android 13 no runtime permission applies, so the check runs only from 13 on; a
        // denied permission returns silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = NotificationManagerCompat.from(appContext)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance lets the alert show as a heads-up; an existing channel with this id
            // is kept as is.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Turn alerts", NotificationManager.IMPORTANCE_HIGH))
        }
        // Tapping the alert brings the app back to the front.
        val openApp = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)?.let {
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12; UPDATE_CURRENT
            // refreshes the existing intent for request code 0. A missing launch intent leaves the
            // alert without a tap action.
            PendingIntent.getActivity(appContext, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(openApp)
            .setAutoCancel(true)
            .build()
        // The fixed id replaces any earlier turn alert still showing.
        manager.notify(NOTIFICATION_ID, notification)
    }
}
