package app.zenletec.android

import android.app.Service
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.RuntimeEnvironment

const val CHANNEL = "app.zenletec.android/call_ring"

/** What the Dart side gets back from one call. */
class Reply : MethodChannel.Result {
  var value: Any? = null
  var error: String? = null
  var notImplemented = false

  override fun success(result: Any?) { value = result }
  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode }
  override fun notImplemented() { notImplemented = true }
}

/** Plays Dart's part: sends one call over the channel of the activity's engine. */
fun MainActivity.call(method: String, vararg args: Pair<String, Any?>): Reply =
  Reply().also { flutterEngine.dartExecutor.send(CHANNEL, MethodCall(method, mapOf(*args)), it) }

/**
 * Plays the system's part for services: each intent started since the last run goes to the running
 * instance of its service (created first if none), which is destroyed once it stops itself.
 */
class Services {
  val running = mutableMapOf<String, ServiceController<out Service>>()
  private var startId = 0

  fun run() {
    while (true) {
      val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
      val name = intent.component!!.className
      @Suppress("UNCHECKED_CAST")
      val controller = running.getOrPut(name) {
        Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
      }
      controller.withIntent(intent).startCommand(0, ++startId)
      if (shadowOf(controller.get()).isStoppedBySelf) running.remove(name)!!.destroy()
    }
  }

  inline fun <reified T : Service> get(): T? = running[T::class.java.name]?.get() as T?
}

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
