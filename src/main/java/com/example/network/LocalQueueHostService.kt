/*
 * Runs as a started, unbound service. start passes the service name and join code as intent
 * extras; each onStartCommand builds the notification from them and calls startForeground, and
 * stop ends the service through stopService.
 */
package com.example.network

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps the process, and with it the queue host, alive while hosting. Its
 * ongoing notification names the service and its join code.
 */
class LocalQueueHostService : Service() {
    companion object {
        private const val CHANNEL_ID = "nobat_host_service"
        /**
         * One fixed id, so each new start replaces the same notification instead of adding
         * another.
         */
        private const val NOTIFICATION_ID = 4101
        private const val EXTRA_SERVICE_NAME = "serviceName"
        private const val EXTRA_JOIN_CODE = "joinCode"

        /**
         * A service started this way must call startForeground soon after, which onStartCommand
         * does on every start.
         */
        fun start(context: Context, serviceName: String, joinCode: String) {
            val intent = Intent(context, LocalQueueHostService::class.java)
                .putExtra(EXTRA_SERVICE_NAME, serviceName)
                .putExtra(EXTRA_JOIN_CODE, joinCode)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LocalQueueHostService::class.java))
        }
    }

    /**
     * Null: the service cannot be bound, only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra gives an empty string, leaving an empty title and the
        // text "Join code: ".
        val serviceName = intent?.getStringExtra(EXTRA_SERVICE_NAME).orEmpty()
        val joinCode = intent?.getStringExtra(EXTRA_JOIN_CODE).orEmpty()
        // Channels exist only from Android 8.0; creating one with an id that already exists keeps
        // the existing channel, so repeating this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat.from(this).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Queue hosting", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(serviceName)
            .setContentText("Join code: $joinCode")
            .setOngoing(true)
            .build()
        // Foreground service types exist only from Android 10; 0 passes no type on older versions.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
        // If the system kills the service it is not restarted on its own; hosting resumes only
        // through another start call.
        return START_NOT_STICKY
    }
}
