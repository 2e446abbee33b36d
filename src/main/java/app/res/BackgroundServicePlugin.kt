/*
 * Exposes a Flutter method channel that turns start, stop and detach-from-foreground requests into
 * intents for a background Android service, and relays activity results to that same service.
 * Engine attach caches the engine under a fixed key, stores the application context and installs
 * this object as the channel handler. Engine detach undoes all three steps. Activity callbacks
 * keep the local activity and the shared ActivityHolder in step, and the config-change callbacks
 * reuse the full attach and detach paths. onMethodCall delegates to handleServiceCall, which
 * answers the Result itself for supported methods and reports through a list of booleans whether
 * any branch resolved the call.
 */
package app.res

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.evrovio.ActivityHolder
import app.platform.Logger
import app.platform.PluginTag
import com.lantavia.evrovio.background_service.EvrovioSdkBackgroundService
import com.lantavia.evrovio.model.method.commands.BackgroundServiceMethods
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import org.json.JSONObject

/**
 * Bridges the "evrovio_background_service" channel to EvrovioSdkBackgroundService, and forwards
 * activity results to that service as intents.
 */
class BackgroundServicePlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    ActivityResultListener {

    /**
     * The current host activity. It is null between detach and reattach, and every change is
     * mirrored into ActivityHolder.currentActivity.
     */
    private var activity: Activity? = null

    private lateinit var backgroundServiceChannel: MethodChannel

    /**
     * Assigned in onAttachedToEngine. Both the channel handlers and onActivityResult build intents
     * from it, so they depend on engine attach having run first.
     */
    private lateinit var context: Context

    companion object {
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        Logger.info(PluginTag.getTag(), "onAttachedToEngine")

        context = flutterPluginBinding.applicationContext
        // The engine can be fetched elsewhere by this same string. The key must match the one
        // removed in onDetachedFromEngine, or a stale engine stays cached.
        FlutterEngineCache.getInstance()
            .put("evrovio_background_isolate_flutter_engine", flutterPluginBinding.flutterEngine)
        setupChannel(flutterPluginBinding)

        Logger.info(PluginTag.getTag(), "onAttachedToEngine - DONE")
    }

    private fun setupChannel(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        Logger.info(PluginTag.getTag(), "initBackgroundServiceChannel")

        this.backgroundServiceChannel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "evrovio_background_service")
        // The handler is registered only after context was set in onAttachedToEngine, so incoming
        // calls never see an uninitialised context.
        this.backgroundServiceChannel.setMethodCallHandler(this)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Logger.info(PluginTag.getTag(), "onAttachedToActivity")

        activity = binding.activity
        ActivityHolder.currentActivity = activity
        // Only currentActivity is cleared on detach, so activityClass keeps the last class after
        // the activity goes away.
        ActivityHolder.activityClass = activity?.javaClass;

        // Registering here is what routes onActivityResult calls to this plugin.
        binding.addActivityResultListener(this)

        Logger.info(PluginTag.getTag(), "onAttachedToActivity - DONE")
    }


    override fun onDetachedFromActivityForConfigChanges() {
        Logger.info(PluginTag.getTag(), "onDetachedFromActivityForConfigChanges")

        // Runs the full detach, so activity stays null until
        // onReattachedToActivityForConfigChanges attaches again.
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        Logger.info(PluginTag.getTag(), "onReattachedToActivityForConfigChanges")

        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        Logger.info(PluginTag.getTag(), "onDetachedFromActivity")

        activity = null
        ActivityHolder.currentActivity = activity

        Logger.info(PluginTag.getTag(), "onDetachedFromActivity - DONE")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.info(PluginTag.getTag(), "onDetachedFromEngine")

        // Clearing the handler stops further channel calls from reaching this instance once the
        // engine is gone.
        backgroundServiceChannel.setMethodCallHandler(null)

        activity = null
        ActivityHolder.currentActivity = activity
        FlutterEngineCache.getInstance().remove("evrovio_background_isolate_flutter_engine")

        Logger.info(PluginTag.getTag(), "onDetachedFromEngine - DONE")
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        Logger.info(PluginTag.getTag(), "onMethodCall - Plugin service control: " + call.method)

        // The call counts as resolved if any collected entry is true. For example, NOT_SUPPORTED
        // yields [false, false], firstOrNull finds nothing, and the caller gets notImplemented.
        val methodsHandled: MutableList<Boolean> = mutableListOf()

        val serviceCallResolved: MutableList<Boolean> = handleServiceCall(call, result)
        methodsHandled.addAll(serviceCallResolved)

        // firstOrNull { it } returns either true or null, never false.
        val resolvingResult = methodsHandled.firstOrNull { it }

        if (resolvingResult != null && resolvingResult) {
            Logger.info(
                PluginTag.getTag(),
                "onMethodCall - Plugin service control: : Resolved method: ${call.method}"
            )
            return
        }

        // This is reached only when no branch called result.success, so each call gets exactly one
        // reply.
        result.notImplemented()
        Logger.debug(
            PluginTag.getTag(),
            "onMethodCall - Plugin service control: Unsupported method: " + call.method
        )
    }

    private fun handleServiceCall(call: MethodCall, result: Result): MutableList<Boolean> {
        Logger.info(
            PluginTag.getTag(), "resolveWithBackgroundService - service control"
        )

        val resolvedMethods: MutableList<Boolean> = mutableListOf()

        val method = BackgroundServiceMethods.fromString(call.method)
        // NOT_SUPPORTED gets a false entry here and a second one in the else branch. Either way
        // the list holds no true.
        if (method == BackgroundServiceMethods.NOT_SUPPORTED) {
            resolvedMethods.add(false)
        }

        when (method) {
            BackgroundServiceMethods.START_SERVICE -> {
                val permanentServiceNotificationSettings =
                    call.argument<Any?>("permanentServiceNotificationSettings")
                var permanentServiceNotificationSettingsJson: JSONObject? = null
                // Only a Map argument is converted. A missing or non-map value leaves the JSON
                // null, so a null string is put as the extra.
                if (permanentServiceNotificationSettings is Map<*, *>) {
                    permanentServiceNotificationSettingsJson =
                        JSONObject(permanentServiceNotificationSettings)
                }

                val pushReceiverConfig = call.argument<Any?>("pushReceiverConfig")
                var pushReceiverConfigJson: JSONObject? = null
                if (pushReceiverConfig is Map<*, *>) {
                    pushReceiverConfigJson = JSONObject(pushReceiverConfig)
                }

                // A missing or non-boolean value fails the safe cast and ends up as false.
                var shouldStartAsForegroundService =
                    call.argument<Any?>("shouldStartAsForegroundService") as? Boolean
                if (shouldStartAsForegroundService == null) {
                    shouldStartAsForegroundService = false
                }

                // The maps travel as JSON strings, and the action tells the service which command
                // this intent carries.
                val serviceIntent = Intent(context, EvrovioSdkBackgroundService::class.java).apply {
                    putExtra("permanentServiceNotificationSettings", permanentServiceNotificationSettingsJson?.toString())
                    putExtra("pushReceiverConfig", pushReceiverConfigJson?.toString())
                    putExtra("shouldStartAsForegroundService", shouldStartAsForegroundService)

                    action = "ACTION_START_EVROVIO_SERVICE"
                }
                // The foreground choice is passed only as an extra, and this call is always
                // startService.
                context.startService(serviceIntent)

                // The reply goes out as soon as the intent is sent, before the service has handled
                // it.
                result.success(true)
                resolvedMethods.add(true)
            }
            BackgroundServiceMethods.STOP_SERVICE -> {
                val serviceIntent = Intent(context, EvrovioSdkBackgroundService::class.java).apply {
                    action = "ACTION_STOP_EVROVIO_SERVICE"
                }
                context.stopService(serviceIntent)

                result.success(true)
                resolvedMethods.add(true)
            }
            BackgroundServiceMethods.DETACH_SERVICE_FROM_FOREGROUND -> {
                val serviceIntent = Intent(context, EvrovioSdkBackgroundService::class.java).apply {
                    action = "ACTION_DETACH_EVROVIO_SERVICE_FROM_FOREGROUND"
                }
                // Detaching is delivered as a start command with its own action, so a running
                // service receives it through its start path.
                context.startService(serviceIntent)

                result.success(true)
                resolvedMethods.add(true)
            }
            else -> {
                resolvedMethods.add(false)
            }
        }

        return resolvedMethods
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        Logger.info(
            PluginTag.getTag(),
            "onActivityResult - Plugin requestCode $requestCode, resultCode $resultCode, data $data"
        )

        // Request codes below 5000 are neither forwarded nor consumed, which leaves them for other
        // listeners.
        if (requestCode < 5000) {
            Logger.info(
                PluginTag.getTag(),
                "onActivityResult - not handled requestCode: $requestCode, needs value greater than: 5000"
            )
            return false
        }

        // Forward the activity result to the background service
        val serviceIntent = Intent(context, EvrovioSdkBackgroundService::class.java).apply {
            putExtra("requestCode", requestCode)
            putExtra("resultCode", resultCode)
            if (data != null) {
                val extras = data.extras
                if (extras != null) {
                    // The extras are copied after requestCode and resultCode, so a result extra
                    // with either key overwrites them. Only extras are copied; the result intent's
                    // data and action are not forwarded.
                    putExtras(extras)
                }
            }

            action = "ACTION_ACTIVITY_RESULT_EVROVIO_SERVICE"
        }

        context.startService(serviceIntent)

        // Every code of 5000 or more is forwarded, but only 5300 is reported as consumed. For
        // example, 5100 reaches the service yet returns false, so other listeners still see it.
        return 5300 == requestCode
    }
}
