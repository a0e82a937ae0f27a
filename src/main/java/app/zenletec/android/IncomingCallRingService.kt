package app.zenletec.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat

class IncomingCallRingService : Service() {
  private var player: MediaPlayer? = null
  private var ringtone: Ringtone? = null
  private var vibrator: Vibrator? = null
  private val handler = Handler(Looper.getMainLooper())
  private val autoStop = Runnable {
    // Al timeout, marcar cancelled para que el mismo callId no vuelva a sonar.
    val callId = readPendingCallId(applicationContext)
    if (!callId.isNullOrBlank()) {
      markCancelled(applicationContext, callId)
    }
    clearPending(applicationContext)
    stopSelfSafe()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      // Releer pending ANTES de clearPending para poder marcar
      // cancelled si el caller lo pidió.
      val callId = intent.getStringExtra(EXTRA_CALL_ID).takeUnless { it.isNullOrBlank() }
        ?: readPendingCallId(applicationContext)
      val shouldMarkCancelled = intent.getBooleanExtra(EXTRA_MARK_CANCELLED, false)
      if (shouldMarkCancelled) {
        if (!callId.isNullOrBlank()) markCancelled(applicationContext, callId)
      }
      clearPending(applicationContext)
      stopSelfSafe()
      return START_NOT_STICKY
    }
    val callerName = intent?.getStringExtra(EXTRA_CALLER_NAME)?.takeIf { it.isNotBlank() } ?: "Llamada entrante"
    val callId = intent?.getStringExtra(EXTRA_CALL_ID).orEmpty()
    // Guard: si la llamada ya fue cancelada, no sonamos. Igual pasamos a foreground
    // (startForegroundService lo exige) con una notificación mínima, que stopSelfSafe quita.
    if (callId.isNotBlank() && isCancelled(applicationContext, callId)) {
      ensureChannel()
      val notification = NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_stat_wa).setSilent(true).build()
      ServiceCompat.startForeground(this, NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
      clearPending(applicationContext)
      stopSelfSafe()
      return START_NOT_STICKY
    }
    if (callId.isNotBlank()) {
      savePending(applicationContext, callId, callerName)
    }
    startAsForeground(callerName, callId)
    startRinging()
    handler.removeCallbacks(autoStop)
    handler.postDelayed(autoStop, AUTO_STOP_MS)
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    handler.removeCallbacks(autoStop)
    stopRinging()
    super.onDestroy()
  }

  private fun startAsForeground(callerName: String, callId: String) {
    ensureChannel()

    val openIntentBase = Intent(this, MainActivity::class.java).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      putExtra("incoming_call", true)
      putExtra("incoming_call_action", "open")
      if (callId.isNotBlank()) putExtra("call_id", callId)
      putExtra("caller_name", callerName)
    }
    val contentPi = PendingIntent.getActivity(this, 11, openIntentBase, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val fullScreenPi = PendingIntent.getActivity(this, 12, openIntentBase, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    val acceptIntent = Intent(this, MainActivity::class.java).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      putExtra("incoming_call", true)
      putExtra("incoming_call_action", "accept")
      if (callId.isNotBlank()) putExtra("call_id", callId)
      putExtra("caller_name", callerName)
    }
    val acceptPi = PendingIntent.getActivity(this, 13, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    val declineIntent = Intent(this, IncomingCallActionReceiver::class.java).apply {
      action = IncomingCallActionReceiver.ACTION_DECLINE
      putExtra(EXTRA_CALL_ID, callId)
    }
    val declinePi = PendingIntent.getBroadcast(this, 14, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    val callerPerson = Person.Builder()
      .setName(callerName)
      .setImportant(true)
      .build()

    val builder = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_wa)
      .setContentTitle(callerName)
      .setContentText("Llamada de voz entrante")
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setOngoing(true)
      .setAutoCancel(false)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setTimeoutAfter(AUTO_STOP_MS)
      .setFullScreenIntent(fullScreenPi, true)
      .setContentIntent(contentPi)
      .setSilent(true)

    // Si CallStyle falla, caemos a los action buttons a mano.
    try {
      builder.setStyle(
        NotificationCompat.CallStyle.forIncomingCall(callerPerson, declinePi, acceptPi)
      )
    } catch (_: Throwable) {
      // Sin CallStyle, agregamos los dos action buttons a mano.
      builder.addAction(0, "Rechazar", declinePi)
      builder.addAction(0, "Aceptar", acceptPi)
    }

    val notification = builder.build()

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ServiceCompat.startForeground(
        this,
        NOTIF_ID,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
      )
    } else {
      startForeground(NOTIF_ID, notification)
    }
  }

  private fun ensureChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val mgr = getSystemService(NotificationManager::class.java) ?: return
    if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
      val channel = NotificationChannel(
        CHANNEL_ID,
        "Llamadas entrantes",
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        description = "Notificación y tono de llamada entrante"
        // Sin sonido en el canal: el ring lo manejamos nosotros con
        // startRinging() que toca R.raw.wa_ringtone directamente.
        setSound(null, null)
        enableVibration(false)
        setBypassDnd(true)
        lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
      }
      mgr.createNotificationChannel(channel)
    }
  }

  private fun startRinging() {
    stopRinging()
    // Forzar audio por SPEAKER con MODE_RINGTONE. Lo desactivamos en stopRinging.
    try {
      val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
      am.mode = AudioManager.MODE_RINGTONE
      am.isSpeakerphoneOn = true
    } catch (_: Exception) {}
    try {
      val retrievedFd = resources.openRawResourceFd(R.raw.wa_ringtone)
      if (retrievedFd != null) {
        player = MediaPlayer().apply {
          setDataSource(retrievedFd.fileDescriptor, retrievedFd.startOffset, retrievedFd.length)
          retrievedFd.close()
          isLooping = true
          setAudioAttributes(
            AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
          )
          prepare()
          start()
        }
      }
    } catch (_: Exception) {
      try {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        ringtone = RingtoneManager.getRingtone(applicationContext, uri)?.apply {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isLooping = true
          }
          audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
          play()
        }
      } catch (_: Exception) {}
    }
    startVibration()
  }

  private fun stopRinging() {
    try {
      player?.apply {
        try { if (isPlaying) stop() } catch (_: Exception) {}
        release()
      }
    } catch (_: Exception) {}
    player = null
    try {
      ringtone?.stop()
    } catch (_: Exception) {}
    ringtone = null
    try {
      vibrator?.cancel()
    } catch (_: Exception) {}
    vibrator = null
    // Liberar audio mode al colgar/expirar.
    try {
      val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
      if (am.mode == AudioManager.MODE_RINGTONE) {
        am.mode = AudioManager.MODE_NORMAL
        am.isSpeakerphoneOn = false
      }
    } catch (_: Exception) {}
  }

  private fun startVibration() {
    try {
      vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        getSystemService(VibratorManager::class.java).defaultVibrator
      } else {
        @Suppress("DEPRECATION")
        getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
      }
      val pattern = longArrayOf(0, 800, 400, 800, 1200)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
      } else {
        @Suppress("DEPRECATION")
        vibrator?.vibrate(pattern, 0)
      }
    } catch (_: Exception) {}
  }

  private fun stopSelfSafe() {
    handler.removeCallbacks(autoStop)
    stopRinging()
    try {
      @Suppress("DEPRECATION")
      stopForeground(STOP_FOREGROUND_REMOVE)
    } catch (_: Exception) {}
    stopSelf()
  }

  companion object {
    const val ACTION_START = "app.zenletec.android.action.START_INCOMING_RING"
    const val ACTION_STOP = "app.zenletec.android.action.STOP_INCOMING_RING"
    const val EXTRA_CALLER_NAME = "caller_name"
    const val EXTRA_CALL_ID = "call_id"
    const val EXTRA_MARK_CANCELLED = "mark_cancelled"
    private const val CHANNEL_ID = "wa_incoming_call_v2"
    private const val NOTIF_ID = 91000
    private const val AUTO_STOP_MS = 45_000L
    private const val PREFS = "wa_incoming_call"
    private const val KEY_PENDING_DECLINE = "pending_decline_call_id"
    private const val KEY_CALL_ID = "pending_call_id"
    private const val KEY_CALLER = "pending_caller"
    private const val KEY_EXPIRES = "pending_expires_at"

    fun start(context: Context, callerName: String? = null, callId: String? = null) {
      val appContext = context.applicationContext
      val id = callId.orEmpty()
      // Guard: nunca arrancar si callId ya fue cancelado.
      if (id.isNotBlank() && isCancelled(appContext, id)) return
      val i = Intent(appContext, IncomingCallRingService::class.java).apply {
        action = ACTION_START
        putExtra(EXTRA_CALLER_NAME, callerName ?: "Llamada entrante")
        if (id.isNotBlank()) putExtra(EXTRA_CALL_ID, id)
      }
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) appContext.startForegroundService(i)
        else appContext.startService(i)
      } catch (_: Exception) {}
    }

    fun stop(context: Context, callId: String? = null, shouldMarkCancelled: Boolean = false) {
      val appContext = context.applicationContext
      val id = callId.orEmpty()
      val pendingId = if (id.isNotBlank()) id else readPendingCallId(appContext)
      // Si el caller pidió markCancelled, persistir cancelled ANTES
      // de limpiar pending.
      if (shouldMarkCancelled && !pendingId.isNullOrBlank()) {
        markCancelled(appContext, pendingId)
      }
      clearPending(appContext)
      try {
        val i = Intent(appContext, IncomingCallRingService::class.java).apply {
          action = ACTION_STOP
          if (!pendingId.isNullOrBlank()) putExtra(EXTRA_CALL_ID, pendingId)
          putExtra(EXTRA_MARK_CANCELLED, shouldMarkCancelled)
        }
        appContext.startService(i)
      } catch (_: Exception) {
        try { appContext.stopService(Intent(appContext, IncomingCallRingService::class.java)) } catch (_: Exception) {}
      }
    }

    fun clearPendingDecline(context: Context) {
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().remove(KEY_PENDING_DECLINE).apply()
    }

    /// Devuelve el callId actualmente pendiente, o null.
    fun readPendingCallId(context: Context): String? {
      return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(KEY_CALL_ID, null)?.takeIf { it.isNotBlank() }
    }

    fun savePending(context: Context, callId: String, caller: String) {
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_CALL_ID, callId)
        .putString(KEY_CALLER, caller)
        .putLong(KEY_EXPIRES, System.currentTimeMillis() + AUTO_STOP_MS)
        .apply()
    }

    fun clearPending(context: Context) {
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .remove(KEY_CALL_ID)
        .remove(KEY_CALLER)
        .remove(KEY_EXPIRES)
        .apply()
    }

    // Cancelación de llamadas entrantes.
    // - markCancelled(ctx, callId): guarda el callId como cancelado.
    // - isCancelled(ctx, callId): guard al inicio de start.
    // - TTL 90s.
    private const val KEY_CANCELLED_PREFIX = "cancelled_"
    private const val CANCELLED_TTL_MS = 90_000L

    fun markCancelled(context: Context, callId: String) {
      if (callId.isBlank()) return
      val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      sp.edit()
        .putLong(KEY_CANCELLED_PREFIX + callId, System.currentTimeMillis() + CANCELLED_TTL_MS)
        .apply()
    }

    fun isCancelled(context: Context, callId: String): Boolean {
      if (callId.isBlank()) return false
      val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val exp = sp.getLong(KEY_CANCELLED_PREFIX + callId, 0L)
      if (exp <= 0L) return false
      if (System.currentTimeMillis() > exp) {
        sp.edit().remove(KEY_CANCELLED_PREFIX + callId).apply()
        return false
      }
      return true
    }

    /// El user tappeó "Rechazar" desde la notif. Guardamos
    /// el callId para consumirlo luego con consumePendingDecline.
    fun savePendingDecline(context: Context, callId: String) {
      if (callId.isBlank()) return
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putString(KEY_PENDING_DECLINE, callId).apply()
    }

    fun consumePendingDecline(context: Context): String? {
      val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val callId = sp.getString(KEY_PENDING_DECLINE, null)?.takeIf { it.isNotBlank() }
      if (callId != null) sp.edit().remove(KEY_PENDING_DECLINE).apply()
      return callId
    }

    fun readPending(context: Context): Pair<String, String>? {
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val callId = prefs.getString(KEY_CALL_ID, null)?.takeIf { it.isNotBlank() } ?: return null
      // Guard cancelled antes de devolver el pending. Si la llamada fue
      // cancelada, devuelve null aunque pending_call_id siga ahí.
      if (isCancelled(context, callId)) {
        clearPending(context)
        return null
      }
      val expires = prefs.getLong(KEY_EXPIRES, 0L)
      if (expires > 0L && System.currentTimeMillis() > expires) {
        clearPending(context)
        return null
      }
      val caller = prefs.getString(KEY_CALLER, null) ?: "Llamada entrante"
      return callId to caller
    }
  }
}
