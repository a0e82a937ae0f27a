/*
 * Drives IncomingCallRingService under Robolectric through the channel and its Kotlin companion
 * API. Ringing should post a call notification with open, accept and decline intents, loop a tone
 * with vibration in ringtone mode, and store the call as pending. The tests then cover tone
 * fallback, cancel markers and their expiry, the 45-second auto-stop, stop with and without
 * marking, and a decline handed to Dart. Started intents reach a service only when services.run()
 * is called, so each test calls it after every start or stop.
 */
package app.zenletec.android

import android.app.Notification
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
  private val activity = launch()
  private val services = Services()
  /**
   * Filled through the create listener set in init, so tests can see every player the service
   * made, including ones that could not play.
   */
  private val players = mutableListOf<MediaPlayer>()
  /**
   * This is the preferences file whose keys the service reads, so tests can age markers by
   * rewriting them.
   */
  private val prefs = activity.getSharedPreferences("wa_incoming_call", Context.MODE_PRIVATE)

  init {
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    activity.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
  }

  /**
   * The start call must answer true before the queued intent is delivered and the running service
   * is returned.
   */
  private fun ring(callId: String, caller: String = "Ana"): IncomingCallRingService {
    assertEquals(true, activity.call("start", "callerName" to caller, "callId" to callId).value)
    services.run()
    return services.get<IncomingCallRingService>()!!
  }

  private fun isCancelled(callId: String?) = activity.call("isCancelled", "callId" to callId).value

  private fun vibrating() = shadowOf(activity.getSystemService(Vibrator::class.java)).isVibrating

  @Test
  fun startRingsWithCallNotificationTone() {
    // Every data source gets 1 s of media, so the first tone tried is playable.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    val service = ring("c1")

    val n = shadowOf(service).lastForegroundNotification
    assertEquals("Ana", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("Llamada de voz entrante", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals(Notification.CATEGORY_CALL, n.category)
    val open = shadowOf(n.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, open.component!!.className)
    assertEquals("open", open.getStringExtra("incoming_call_action"))
    // Accept and decline are told apart by their kind of PendingIntent, activity or broadcast, not
    // by their position.
    val accept = shadowOf(n.actions.first { it.actionIntent.isActivity }.actionIntent).savedIntent
    assertEquals("accept", accept.getStringExtra("incoming_call_action"))
    val decline = shadowOf(n.actions.first { it.actionIntent.isBroadcast }.actionIntent).savedIntent
    assertEquals(IncomingCallActionReceiver::class.java.name, decline.component!!.className)
    assertEquals(IncomingCallActionReceiver.ACTION_DECLINE, decline.action)

    // single() also proves that no fallback player was created when the first tone played.
    val player = shadowOf(players.single())
    assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
    assertTrue(players.single().isLooping)
    assertTrue(vibrating())
    assertEquals(AudioManager.MODE_RINGTONE, activity.getSystemService(AudioManager::class.java).mode)
    assertEquals("c1", activity.call("pendingCallId").value)
  }

  @Test
  fun unplayableToneFallsBackToDefaultRingtone() {
    // Only the default ringtone URI has media info; any other source gets none and cannot play,
    // which forces the fallback.
    ShadowMediaPlayer.setMediaInfoProvider { source ->
      if (source == DataSource.toDataSource(Settings.System.DEFAULT_RINGTONE_URI.toString())) ShadowMediaPlayer.MediaInfo(1000, 0) else null
    }
    ring("c1")
    assertTrue(players.any {
      shadowOf(it).state == ShadowMediaPlayer.State.STARTED &&
        shadowOf(it).dataSource == DataSource.toDataSource(Settings.System.DEFAULT_RINGTONE_URI.toString())
    })
    assertTrue(vibrating())
  }

  @Test
  fun cancelMarkerBlocksRingOnlyWhileLive() {
    // A live marker makes the channel start answer false and keeps the Kotlin start from queuing
    // any service.
    IncomingCallRingService.markCancelled(activity, "c1")
    assertEquals(false, activity.call("start", "callerName" to "Ana", "callId" to "c1").value)
    IncomingCallRingService.start(activity, "Ana", "c1")
    assertNull(shadowOf(activity.application).nextStartedService)
    assertEquals(true, isCancelled("c1"))
    assertEquals(false, isCancelled(" "))

    // Cancelled between start's check and the service's: it still goes foreground before it stops.
    assertEquals(true, activity.call("start", "callerName" to "Ana", "callId" to "c2").value)
    IncomingCallRingService.markCancelled(activity, "c2")
    // Built by hand because Services destroys and forgets a service that stops itself, which would
    // leave nothing to inspect.
    val service = Robolectric.buildService(IncomingCallRingService::class.java, shadowOf(activity.application).nextStartedService).create().startCommand(0, 1).get()
    assertEquals(91000, shadowOf(service).lastForegroundNotificationId)
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertFalse(vibrating())

    // The stored value is an expiry time: once it is set to 1 ms in the past, the marker no longer
    // blocks c1.
    prefs.edit().putLong("cancelled_c1", System.currentTimeMillis() - 1).apply()
    assertEquals(false, isCancelled("c1"))
    ring("c1")
    assertEquals("c1", activity.call("pendingCallId").value)
  }

  @Test
  fun autoStopsAfter45Seconds() {
    val service = ring("c1")
    // At 44 s it still rings. The next second crosses 45 s, which stops the service, removes its
    // notification, marks the call cancelled and clears the pending id.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44))
    assertTrue(vibrating())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertTrue(shadowOf(service).isForegroundStopped)
    assertFalse(vibrating())
    assertEquals(true, isCancelled("c1"))
    assertNull(activity.call("pendingCallId").value)
  }

  @Test
  fun stopMarksCancelledOnlyWhenAsked() {
    ring("c1")
    // Without the flag, stop ends ringing and clears the pending id but leaves c1 free to ring
    // again.
    activity.call("stop", "markCancelled" to false)
    services.run()
    assertNull(services.get<IncomingCallRingService>())
    assertFalse(vibrating())
    assertNull(activity.call("pendingCallId").value)
    assertEquals(false, isCancelled("c1"))

    ring("c2")
    activity.call("stop", "markCancelled" to true)
    services.run()
    assertNull(services.get<IncomingCallRingService>())
    assertEquals(true, isCancelled("c2"))
    assertEquals(false, activity.call("start", "callId" to "c2").value)
  }

  @Test
  fun declineFromNotificationIsHandedToDartOnce() {
    val n = shadowOf(ring("c1")).lastForegroundNotification
    // Idling lets the broadcast reach the receiver; services.run() then delivers whatever the
    // receiver started.
    n.actions.first { it.actionIntent.isBroadcast }.actionIntent.send()
    shadowOf(Looper.getMainLooper()).idle()
    services.run()

    assertNull(services.get<IncomingCallRingService>())
    assertFalse(vibrating())
    assertEquals(true, isCancelled("c1"))
    assertNull(activity.call("pendingCallId").value)
    val opened = shadowOf(activity.application).nextStartedActivity
    assertEquals(MainActivity::class.java.name, opened.component!!.className)
    assertEquals("decline", opened.getStringExtra("incoming_call_action"))
    assertEquals("c1", opened.getStringExtra("call_id"))
    // Reading the pending decline also clears it, so a second read gives null.
    assertEquals("c1", activity.call("consumePendingDecline").value)
    assertNull(activity.call("consumePendingDecline").value)

    IncomingCallRingService.savePendingDecline(activity, "c2")
    activity.call("clearPendingDecline")
    assertNull(IncomingCallRingService.consumePendingDecline(activity))
  }

  @Test
  fun kotlinApiReadsPendingUnlessCancelledOrExpired() {
    IncomingCallRingService.start(activity, "Ana", "k1")
    services.run()
    assertTrue(vibrating())
    assertEquals("k1" to "Ana", IncomingCallRingService.readPending(activity))

    IncomingCallRingService.markCancelled(activity, "k1")
    assertNull(IncomingCallRingService.readPending(activity))
    assertNull(IncomingCallRingService.readPendingCallId(activity))

    IncomingCallRingService.savePending(activity, "k2", "Luis")
    // A pending entry past pending_expires_at reads as none, like a cancelled one.
    prefs.edit().putLong("pending_expires_at", System.currentTimeMillis() - 1).apply()
    assertNull(IncomingCallRingService.readPending(activity))

    IncomingCallRingService.savePending(activity, "k3", "Luis")
    // The service still rings for k1, yet k3 is marked: marking uses the stored pending id, not
    // the ringing one.
    IncomingCallRingService.stop(activity, shouldMarkCancelled = true)
    services.run()
    assertNull(services.get<IncomingCallRingService>())
    assertTrue(IncomingCallRingService.isCancelled(activity, "k3"))
  }
}
