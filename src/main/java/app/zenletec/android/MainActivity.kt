/*
 * Hosts the Flutter engine with WaCallRingPlugin attached after the default configuration. It
 * keeps AppForeground.isForeground true from onResume until onPause, clearing it before the
 * superclass pauses.
 */
package app.zenletec.android

import com.example.wa_call_ring.WaCallRingPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    flutterEngine.plugins.add(WaCallRingPlugin())
  }

  override fun onResume() {
    super.onResume()
    AppForeground.isForeground = true
  }

  override fun onPause() {
    AppForeground.isForeground = false
    super.onPause()
  }
}
