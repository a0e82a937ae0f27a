// Stand-in for the Flutter engine (not served here): no Dart runs; its messenger carries the Dart
// side's method calls to the plug-ins that it attached.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
  private final BinaryMessenger messenger = new BinaryMessenger();
  private final FlutterPlugin.FlutterPluginBinding binding;
  private final Plugins plugins = new Plugins();

  public FlutterEngine(Context context) {
    binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), messenger);
  }

  public BinaryMessenger getDartExecutor() {
    return messenger;
  }

  public Plugins getPlugins() {
    return plugins;
  }

  /** Detaches every plug-in. */
  public void destroy() {
    for (FlutterPlugin plugin : plugins.attached) plugin.onDetachedFromEngine(binding);
    plugins.attached.clear();
  }

  public final class Plugins {
    private final List<FlutterPlugin> attached = new ArrayList<>();

    public void add(FlutterPlugin plugin) {
      attached.add(plugin);
      plugin.onAttachedToEngine(binding);
    }
  }
}
