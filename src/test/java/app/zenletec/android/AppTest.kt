/*
 * Robolectric checks that MainActivity attaches the plugin and tracks foreground state, that the
 * channel refuses unknown methods and a detached plugin, and that the Outline helpers make the
 * platform calls they wrap.
 */
package app.zenletec.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import com.example.wa_call_ring.WaCallRingPlugin
import com.google.android.gms.common.util.`zzc$$ExternalSyntheticApiModelOutline0` as Outline
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun mainActivityHostsPluginAndTracksForeground() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    assertTrue(AppForeground.isForeground)
    // A known method gets an answer rather than notImplemented, which shows the plugin registered
    // its handler on the engine's channel; an unmarked id is not cancelled.
    val reply = controller.get().call("isCancelled", "callId" to "x")
    assertEquals(false, reply.value)
    assertFalse(reply.notImplemented)
    controller.pause()
    assertFalse(AppForeground.isForeground)
  }

  @Test
  fun channelRefusesUnknownMethodsAndCallsAfterDetach() {
    val activity = launch()
    assertTrue(activity.call("ring").notImplemented)

    val engine = FlutterEngine(activity)
    val plugin = WaCallRingPlugin()
    engine.plugins.add(plugin)
    // Destroying the engine detaches the plugin, so a direct call afterwards answers with the
    // no_context error instead of a value.
    engine.destroy()
    val reply = Reply()
    plugin.onMethodCall(MethodCall("pendingCallId", null), reply)
    assertEquals("no_context", reply.error)
  }

  @Test
  fun outlinesMakeTheirPlatformCalls() {
    assertNotNull(Outline.m())
    assertEquals("app.zenletec.IDemo", Outline.m("app.zenletec.IDemo").interfaceDescriptor)
    val parent = javaClass.classLoader
    assertSame(parent, Outline.m("", parent).parent)
    val options = BitmapFactory.Options()
    val srgb = ColorSpace.get(ColorSpace.Named.SRGB)
    // Each helper sets one option field: the Config one sets outConfig, the ColorSpace one sets
    // inPreferredColorSpace, and m$1 sets outColorSpace.
    Outline.m(options, Bitmap.Config.RGB_565)
    Outline.m(options, srgb)
    Outline.`m$1`(options, ColorSpace.get(ColorSpace.Named.DISPLAY_P3))
    assertEquals(Bitmap.Config.RGB_565, options.outConfig)
    assertSame(srgb, options.inPreferredColorSpace)
    assertEquals(ColorSpace.get(ColorSpace.Named.DISPLAY_P3), options.outColorSpace)
  }
}
