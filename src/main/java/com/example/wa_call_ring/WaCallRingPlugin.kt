/*
 * Connects a Flutter method channel to two Android services, one that rings for an incoming call
 * and one that shows an ongoing call, plus a shared-preferences store named "wa_incoming_call".
 * onMethodCall dispatches on the method name, reads the arguments, and replies exactly once per
 * call. The preferences hold pending_call_id, pending_decline_call_id and one cancelled_<callId>
 * entry per call, which stores an expiry time in epoch milliseconds. "stop" with markCancelled
 * writes that entry, and "start" and "isCancelled" read it. As a result, a stopped call cannot be
 * rung again for 90 seconds. onAttachedToEngine must run before any call is handled.
 */
package com.example.wa_call_ring

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class WaCallRingPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    /**
     * Set on attach and cleared on detach, so a call that arrives after detach is answered with an
     * error instead of touching a released context.
     */
    private var appContext: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        // The Dart side must use this exact channel name, or its calls never reach this handler.
        channel = MethodChannel(binding.binaryMessenger, "app.zenletec.android/call_ring")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        appContext = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // When there is no context, the only reply is the "no_context" error, and no argument is
        // read.
        val ctx = appContext ?: run {
            result.error("no_context", "No application context", null)
            return
        }
        when (call.method) {
            "start" -> {
                val caller = call.argument<String>("callerName")
                val callId = call.argument<String>("callId")
                result.success(startRingService(ctx, caller, callId))
            }
            "stop" -> {
                // If the flag is missing, the cancel marker is not written.
                val markCancelled = call.argument<Boolean>("markCancelled") ?: false
                stopRingService(ctx, markCancelled)
                result.success(null)
            }
            "isCancelled" -> {
                // A missing id becomes "", which counts as blank, so the answer is false without
                // reading the preferences.
                val callId = call.argument<String>("callId").orEmpty()
                if (callId.isBlank()) {
                    result.success(false)
                } else {
                    val prefs = ctx.getSharedPreferences("wa_incoming_call", Context.MODE_PRIVATE)
                    // A cancel marker is a deadline, not a flag. A stop at t=1000 writes 91000, so
                    // this returns true at t=50000 and false at t=91001. A missing key defaults to
                    // 0, which gives false.
                    result.success(
                        prefs.getLong("cancelled_" + callId, 0L) > System.currentTimeMillis(),
                    )
                }
            }
            "pendingCallId" -> {
                val prefs = ctx.getSharedPreferences("wa_incoming_call", Context.MODE_PRIVATE)
                // A stored id that is blank is reported as null, the same as no id.
                result.success(prefs.getString("pending_call_id", null)?.takeIf { it.isNotBlank() })
            }
            "startOngoingCall" -> {
                val title = call.argument<String>("title") ?: "Llamada en curso"
                val muted = call.argument<Boolean>("muted") ?: false
                startOngoing(ctx, title, muted)
                result.success(null)
            }
            "updateOngoingCall" -> {
                val title = call.argument<String>("title") ?: "Llamada en curso"
                val muted = call.argument<Boolean>("muted") ?: false
                // An update sends another start intent with the same action, so the running
                // service receives the new title and mute state through a fresh start command.
                startOngoing(ctx, title, muted)
                result.success(null)
            }
            "stopOngoingCall" -> {
                stopOngoing(ctx)
                result.success(null)
            }
            "consumePendingDecline" -> {
                val prefs = ctx.getSharedPreferences("wa_incoming_call", Context.MODE_PRIVATE)
                val callId = prefs.getString("pending_decline_call_id", null)
                // The id is removed once it is read, so each decline is handed to Dart only once.
                // A blank stored value is left in place and reported as null.
                if (!callId.isNullOrBlank()) {
                    prefs.edit().remove("pending_decline_call_id").apply()
                    result.success(callId)
                } else {
                    result.success(null)
                }
            }
            "clearPendingDecline" -> {
                val prefs = ctx.getSharedPreferences("wa_incoming_call", Context.MODE_PRIVATE)
                prefs.edit().remove("pending_decline_call_id").apply()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /** @return false if the call was already cancelled or the service could not be started. */
    private fun startRingService(ctx: Context, callerName: String?, callId: String?): Boolean {
        // A null or blank id skips the cancel check and always attempts to ring.
        if (!callId.isNullOrBlank()) {
            val prefs = ctx.getSharedPreferences("wa_incoming_call", Context.MODE_PRIVATE)
            if (prefs.getLong("cancelled_" + callId, 0L) > System.currentTimeMillis()) {
                return false
            }
        }
        val intent = Intent().apply {
            // The service is addressed by class name inside this app's package, so the name must
            // match the manifest entry.
            component = ComponentName(ctx.packageName, "app.zenletec.android.IncomingCallRingService")
            action = "app.zenletec.android.action.START_INCOMING_RING"
            putExtra("caller_name", callerName ?: "Llamada entrante")
            if (!callId.isNullOrBlank()) {
                putExtra("call_id", callId)
            }
        }
        return try {
            // From API 26 on, a foreground start is used. The plugin does not itself check whether
            // the service later calls startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent)
            } else {
                ctx.startService(intent)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun stopRingService(ctx: Context, markCancelled: Boolean) {
        val prefs = ctx.getSharedPreferences("wa_incoming_call", Context.MODE_PRIVATE)
        // The id is read before the removals below, so it can still feed both the cancel marker
        // and the stop intent.
        val callId = prefs.getString("pending_call_id", null)
        if (markCancelled && !callId.isNullOrBlank()) {
            prefs.edit()
                .putLong("cancelled_" + callId, System.currentTimeMillis() + 90_000L)
                .apply()
        }
        prefs.edit()
            .remove("pending_call_id")
            .remove("pending_caller")
            .remove("pending_expires_at")
            .apply()
        val intent = Intent().apply {
            component = ComponentName(ctx.packageName, "app.zenletec.android.IncomingCallRingService")
            action = "app.zenletec.android.action.STOP_INCOMING_RING"
            if (!callId.isNullOrBlank()) {
                putExtra("call_id", callId)
            }
            putExtra("mark_cancelled", markCancelled)
        }
        try {
            // The stop is delivered as a command so the service can clean up itself. If that
            // throws, stopService is tried next, and an error from that is ignored too.
            ctx.startService(intent)
        } catch (_: Exception) {
            try {
                ctx.stopService(
                    Intent().apply {
                        component =
                            ComponentName(ctx.packageName, "app.zenletec.android.IncomingCallRingService")
                    },
                )
            } catch (_: Exception) {
            }
        }
    }

    private fun startOngoing(ctx: Context, title: String, muted: Boolean) {
        val intent = Intent().apply {
            component = ComponentName(ctx.packageName, "app.zenletec.android.OngoingCallService")
            action = "app.zenletec.android.action.START_ONGOING_CALL"
            putExtra("title", title)
            putExtra("muted", muted)
        }
        // Failures are ignored, and the Dart caller still receives success.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent)
            } else {
                ctx.startService(intent)
            }
        } catch (_: Exception) {
        }
    }

    private fun stopOngoing(ctx: Context) {
        val intent = Intent().apply {
            component = ComponentName(ctx.packageName, "app.zenletec.android.OngoingCallService")
            action = "app.zenletec.android.action.STOP_ONGOING_CALL"
        }
        try {
            // This uses the same fallback as stopRingService: a stop command first, then
            // stopService if the command throws.
            ctx.startService(intent)
        } catch (_: Exception) {
            try {
                ctx.stopService(
                    Intent().apply {
                        component = ComponentName(ctx.packageName, "app.zenletec.android.OngoingCallService")
                    },
                )
            } catch (_: Exception) {
            }
        }
    }
}
