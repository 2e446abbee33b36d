package com.tremend.oabd.oabd

import android.app.Activity
import app.permissions.PermissionHandler
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import usage.UsageStatsHandler

/**
 * The app's own activity-bound channel "oabd": each call goes to the [MethodCallResolver]s in turn
 * (the permission requests, then the usage stats) until one owns it; the permission handler also
 * gets the activity's results and the runtime permission results.
 */
class OabdPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null
    private var binding: ActivityPluginBinding? = null
    private val permissionHandler = PermissionHandler()
    private val resolvers: List<MethodCallResolver> = listOf(
        permissionHandler,
        UsageStatsHandler(Moshi.Builder().add(KotlinJsonAdapterFactory()).build())
    )

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL).also { it.setMethodCallHandler(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity: Activity = binding?.activity ?: run {
            result.error("noActivity", "No activity attached", null)
            return
        }
        if (resolvers.none { it.resolveMethodCall(call, result, activity, channel) }) {
            result.notImplemented()
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.binding = binding
        binding.addActivityResultListener(permissionHandler)
        binding.addRequestPermissionsResultListener(permissionHandler)
    }

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        binding?.removeActivityResultListener(permissionHandler)
        binding?.removeRequestPermissionsResultListener(permissionHandler)
        binding = null
    }

    companion object {
        const val CHANNEL = "oabd"
    }
}
