package app.zenletec.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receiver de las acciones de la notificación de llamada entrante.
 *
 * Acciones soportadas:
 *  - app.zenletec.android.INCOMING_CALL_DECLINE → detiene ringing + abre
 *    MainActivity con incoming_call_action = "decline".
 */
class IncomingCallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    when (intent?.action) {
      ACTION_DECLINE -> {
        val callId = intent.getStringExtra("call_id").orEmpty()
        if (callId.isNotBlank()) {
          // Marca para que si todavía no se sonó el ring se aborte.
          IncomingCallRingService.markCancelled(context, callId)
          IncomingCallRingService.savePendingDecline(context, callId)
        }
        IncomingCallRingService.stop(context, callId, shouldMarkCancelled = false)
        IncomingCallRingService.clearPending(context)
        // Forzar abrir MainActivity.
        val launch = Intent(context, MainActivity::class.java).apply {
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
          putExtra("incoming_call", true)
          putExtra("incoming_call_action", "decline")
          putExtra("call_id", callId)
        }
        try {
          context.startActivity(launch)
        } catch (_: Exception) {}
      }
    }
  }

  companion object {
    const val ACTION_DECLINE = "app.zenletec.android.INCOMING_CALL_DECLINE"
  }
}
