/*
 * Keeps an ongoing notification up while the tunnel is up, with the service held in the
 * foreground. The companion's start puts the status text into an explicit intent. On each start
 * command, onStartCommand creates the low-importance channel, builds the notification from that
 * text and calls startForeground under one fixed id, so a later start with a new status replaces
 * the text in place. The companion's stop stops the service through an intent to the same class.
 */
package ru.quarono.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import ru.quarono.app.R

/** Постоянное уведомление «подключено», пока туннель поднят. */
class TunnelForegroundService : Service() {

    /**
     * The service is only started and stopped through the companion, never bound, so binding
     * yields no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // minSdk is 26, so the channel always exists.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Статус VPN", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(intent?.getStringExtra(EXTRA_STATUS))
            .setOngoing(true)
            .build()
        // API 34+ requires the type declared in the manifest (specialUse).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // START_NOT_STICKY: if the system kills the process, it does not recreate the service on
        // its own.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "tunnel"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_STATUS = "status"

        /**
         * startForegroundService obliges the service to call startForeground soon after, which
         * onStartCommand does on every start.
         */
        fun start(context: Context, status: String) {
            context.startForegroundService(Intent(context, TunnelForegroundService::class.java).putExtra(EXTRA_STATUS, status))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, TunnelForegroundService::class.java))
        }
    }
}
