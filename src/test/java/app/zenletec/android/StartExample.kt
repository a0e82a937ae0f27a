package app.zenletec.android

import android.app.Notification
import android.os.Vibrator
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import kotlin.system.exitProcess

/**
 * The start example (not a test): launches MainActivity under Robolectric and plays Dart's part,
 * ringing for the caller name and call id given on the command line, then stopping.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun run() {
    // Robolectric's MediaPlayer decodes nothing: it is told the tone's length (0.6 s) instead.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600, 0) }
    val activity = launch()
    val services = Services()
    val started = activity.call("start", "callerName" to System.getProperty("caller"), "callId" to System.getProperty("callId"))
    println("start -> ${started.value}")
    services.run()
    val service = services.get<IncomingCallRingService>()
    val n = service?.let { shadowOf(it).lastForegroundNotification }
    if (n != null) {
      println("notificación: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} — ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
      println("  categoría ${n.category}, acciones ${n.actions?.joinToString { it.title }}")
      println("vibrando: ${shadowOf(service.getSystemService(Vibrator::class.java)).isVibrating}")
      println("pendingCallId -> ${activity.call("pendingCallId").value}")
    }
    println("stop -> ${activity.call("stop").value}")
    services.run()
    println("servicio en marcha: ${services.get<IncomingCallRingService>() != null}")
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      System.setProperty("caller", args.getOrElse(0) { "" })
      System.setProperty("callId", args.getOrElse(1) { "" })
      val result = JUnitCore.runClasses(StartExample::class.java)
      result.failures.forEach { println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
