/*
 * Runs the call in the foreground behind a silent, ongoing, call-category notification. Every
 * intent other than the stop action rebuilds that notification from its title and muted extras and
 * hands it to startForeground under the fixed NOTIF_ID, so an update takes the place of the one
 * shown. The stop action removes the notification and ends the service.
 */
package app.zenletec.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Notificación persistente de la llamada en curso. Un segundo START la
 * reemplaza en el mismo id con el título y el estado del micrófono nuevos.
 */
class OngoingCallService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Checked first, so a stop intent never builds or posts a notification.
    if (intent?.action == ACTION_STOP) {
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
      stopSelf()
      return START_NOT_STICKY
    }
    // A null intent or missing extras give the default title and an unmuted microphone.
    val title = intent?.getStringExtra(EXTRA_TITLE) ?: "Llamada en curso"
    val muted = intent?.getBooleanExtra(EXTRA_MUTED, false) ?: false
    ensureChannel()

    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_wa)
      .setContentTitle(title)
      .setContentText(if (muted) "Micrófono silenciado" else "Micrófono activo")
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setOngoing(true)
      .setSilent(true)
      .build()

    ServiceCompat.startForeground(this, NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
    return START_NOT_STICKY
  }

  private fun ensureChannel() {
    // Channels exist only from API 26; below it the builder's channel id goes unused.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val mgr = getSystemService(NotificationManager::class.java) ?: return
    if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
      mgr.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "Llamada en curso", NotificationManager.IMPORTANCE_LOW),
      )
    }
  }

  companion object {
    const val ACTION_STOP = "app.zenletec.android.action.STOP_ONGOING_CALL"
    const val EXTRA_TITLE = "title"
    const val EXTRA_MUTED = "muted"
    private const val CHANNEL_ID = "wa_ongoing_call"
    private const val NOTIF_ID = 91001
  }
}
