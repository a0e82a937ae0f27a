/*
 * Follows the ongoing-call notification through the channel. Start shows the title with the
 * microphone text and the ongoing flag, and update replaces it under the same foreground id. Stop
 * removes it while the service stops itself and is destroyed.
 */
package app.zenletec.android

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OngoingCallTest {
  @Test
  fun ongoingNotificationStartsUpdatesInPlaceAndStops() {
    val activity = launch()
    val services = Services()
    val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
    // single() fails if an update ever leaves two notifications posted.
    fun shown() = notifications.allNotifications.single().extras.let {
      "${it.getCharSequence(Notification.EXTRA_TITLE)} / ${it.getCharSequence(Notification.EXTRA_TEXT)}"
    }

    activity.call("startOngoingCall", "title" to "Ana", "muted" to true)
    services.run()
    val service = services.get<OngoingCallService>()!!
    val id = shadowOf(service).lastForegroundNotificationId
    assertEquals("Ana / Micrófono silenciado", shown())
    // FLAG_ONGOING_EVENT comes from setOngoing(true) in the service.
    assertTrue(shadowOf(service).lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT != 0)

    activity.call("updateOngoingCall", "title" to "Ana (02:10)", "muted" to false)
    services.run()
    assertEquals(id, shadowOf(service).lastForegroundNotificationId)
    assertEquals("Ana (02:10) / Micrófono activo", shown())

    activity.call("stopOngoingCall")
    // The stop action arrives as a start intent, so it takes effect only once services.run()
    // delivers it.
    services.run()
    assertTrue(notifications.allNotifications.isEmpty())
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertNull(services.get<OngoingCallService>())
  }
}
