/*
 * Connects a Flutter engine to a set of injected SDK handlers through one method channel and five
 * event channels. onAttachedToService builds a stream handler for each event channel, records
 * which optional dependency types are supported, registers the channels, and only then marks the
 * plugin attached; onDetachedFromService reverses this and moves the four facades to background
 * data flow. Each incoming method call goes to all four mandatory handlers and then to every
 * enabled optional handler, and the plugin replies notImplemented only if none returned true.
 * Stream handlers wrap Flutter's sink in MainThreadEventSink and pass it, or null on cancel, to a
 * facade, which switches to foreground flow only while the plugin is attached.
 */
package evrovio.plugin

import android.content.Context
import android.os.Bundle
import app.bridge.ActivityCallHandler
import app.bridge.ActivityCallHandler2
import app.bridge.ActivityCallHandler3
import app.bridge.ActivityCommandHandler
import app.bridge.CallDispatcher
import app.bridge.CallHandler
import app.bridge.CallHandler2
import app.bridge.CallHandler3
import app.bridge.CommandHandler
import app.bridge.IoActivityCallHandler
import app.bridge.MethodCallHandler
import app.bridge.ScopedCallHandler
import app.bridge.ScopedCallHandler2
import app.bridge.ThrowingCallHandler
import app.evrovio.ActivityHolder
import app.platform.Logger
import app.platform.MainThreadEventSink
import app.platform.ScopeHolder
import app.platform.tag
import com.lantavia.evrovio.model.dependencies.SdkDependencyType
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.koin.java.KoinJavaComponent.inject
import sdk.dependency.SdkDependencyChecker

/**
 * One instance is both the lifecycle target and the method-call handler registered in
 * initMethodChannel, so state set by the lifecycle methods is what onMethodCall and the stream
 * callbacks read.
 */
class EvrovioPlugin : PluginLifecycle, MethodChannel.MethodCallHandler {
    /**
     * Every channel and handler field is null until onAttachedToService. On detach the handler
     * fields are set back to null, while the channel fields keep their last instances with their
     * handlers cleared.
     */
    private var methodChannel: MethodChannel? = null
    private var mainEventsChannel: EventChannel? = null
    private var antimalwareEventsChannel: EventChannel? = null
    private var zenlaVexEventsChannel: EventChannel? = null
    private var vpnEventsChannel: EventChannel? = null
    private var callbacksEventsChannel: EventChannel? = null
    private var mainSdkEventsHandler: EventStreamHandler? = null
    private var antimalwareEventsHandler: EventStreamHandler? = null
    private var zenlaVexEventsHandler: EventStreamHandler? = null
    private var vpnEventsHandler: EventStreamHandler? = null
    private var callbacksEventsHandler: EventStreamHandler? = null
    /**
     * The stream-handler lambdas read this when a callback fires, not when they are created; it is
     * true only from the end of onAttachedToService to the start of onDetachedFromService.
     */
    private var attachedToService: Boolean = false
    private var context: Context? = null

    /**
     * Koin's inject returns a lazy delegate, so each dependency below is resolved on first access
     * rather than at construction. This ScopeHolder is passed to mandatorySdk, antimalwareSdk and
     * scanSdk and is cancelled in onReattachedToActivity.
     */
    private val dependencyContainer: ScopeHolder by inject(ScopeHolder::class.java)
    private val sdkDependencyResolver: SdkDependencyChecker by inject(SdkDependencyChecker::class.java)
    /**
     * Filled on each attach with one entry per dependency type except NOT_SUPPORTED. A type with
     * no entry reads as null and is treated as disabled. The map is not cleared on detach, but
     * every key is overwritten on the next attach.
     */
    private val sdkEnabledMap = mutableMapOf<SdkDependencyType, Boolean>()
    private val privacySdk: CommandHandler by inject(CommandHandler::class.java)
    private val antiTheftSdk: ActivityCallHandler by inject(ActivityCallHandler::class.java)
    private val scanSdk: ScopedCallHandler by inject(ScopedCallHandler::class.java)
    private val pelriDorSdk: CallHandler by inject(CallHandler::class.java)
    private val appLockSdk: CallHandler2 by inject(CallHandler2::class.java)
    private val belbeDexSdk: CallDispatcher by inject(CallDispatcher::class.java)
    private val antimalwareSdk: ScopedCallHandler2 by inject(ScopedCallHandler2::class.java)
    private val sdkFacade: EvrovioSdkFacade by inject(EvrovioSdkFacade::class.java)
    private val mandatorySdk: ActivityCallHandler2 by inject(ActivityCallHandler2::class.java)
    private val backendSdk: MethodCallHandler by inject(MethodCallHandler::class.java)
    private val eventSdk: ThrowingCallHandler by inject(ThrowingCallHandler::class.java)
    private val pcaasSdk: ActivityCallHandler3 by inject(ActivityCallHandler3::class.java)
    private val zenlaVexSdk: CallHandler3 by inject(CallHandler3::class.java)
    private val idsSdk: ActivityCommandHandler by inject(ActivityCommandHandler::class.java)
    private val vpnSdk: IoActivityCallHandler by inject(IoActivityCallHandler::class.java)

    private fun initMethodChannel(flutterEngine: FlutterEngine) {
        Logger.info(tag + " initMethodChannel", "initMethodChannel")
        // Registering this plugin routes every call on the channel to onMethodCall.
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, EVROVIO_CHANNEL_NAME)
        methodChannel?.setMethodCallHandler(this)
    }

    /**
     * Calls all four mandatory handlers in a fixed order and returns their answers in that order.
     * There is no early stop, so later handlers still run after an earlier one returns true, and
     * all of them share the same result object.
     */
    private fun resolveWithMandatorySdks(call: MethodCall, result: MethodChannel.Result): List<Boolean> {
        Logger.info("$tag resolveWithMandatorySdks", "resolveWithMandatorySdks")
        val boolArray = arrayListOf<Boolean>()
        boolArray.add(element = mandatorySdk.resolveMethodCall(call = call, result = result, activity = ActivityHolder.currentActivity, externalScope = dependencyContainer))
        boolArray.add(element = eventSdk.handleCallOrThrow(call = call, result = result))
        boolArray.add(element = antimalwareSdk.handle(call = call, result = result, dependencyContainer = dependencyContainer))
        boolArray.add(element = backendSdk.handleCall(call = call, result = result))
        return boolArray
    }

    /**
     * Walks SdkDependencyType.entries in declaration order and calls a handler only when
     * sdkEnabledMap holds true for its type, so the list has one entry per enabled handler.
     * Example: with only PRIVACY_SDK and VPN_SDK enabled, the list holds two Booleans; with none
     * enabled it is empty.
     */
    private fun resolveWithOptionalSdks(call: MethodCall, result: MethodChannel.Result): List<Boolean> {
        Logger.info("$tag resolveWithOptionalSdks", "resolveWithOptionalSdks")
        val boolArray = arrayListOf<Boolean>()
        SdkDependencyType.entries.forEach { dependency ->
            when (dependency) {
                SdkDependencyType.PRIVACY_SDK -> if (sdkEnabledMap[dependency] == true) {
                    boolArray.add(element = privacySdk.handle(call = call, result = result))
                }

                SdkDependencyType.SCAM_ALERT_SDK -> if (sdkEnabledMap[dependency] == true) {
                    boolArray.add(element = zenlaVexSdk.handleCall(call = call, result = result))
                }

                SdkDependencyType.CHAT_PROTECTION_SDK -> if (sdkEnabledMap[dependency] == true) {
                    boolArray.add(element = belbeDexSdk.handle(call = call, result = result))
                }

                SdkDependencyType.APP_ANOMALY_SDK -> if (sdkEnabledMap[dependency] == true) {
                    boolArray.add(element = pelriDorSdk.handleCall(call = call, result = result))
                }

                SdkDependencyType.IDS_SDK -> if (sdkEnabledMap[dependency] == true) {
                    boolArray.add(element = idsSdk.handle(call = call, result = result, activity = ActivityHolder.currentActivity))
                }

                SdkDependencyType.VPN_SDK -> if (sdkEnabledMap[dependency] == true) {
                    boolArray.add(element = vpnSdk.handleCall(call = call, result = result, activity = ActivityHolder.currentActivity))
                }

                SdkDependencyType.SCAN_SDK_ML_EVROVIO_RELEASE -> if (sdkEnabledMap[dependency] == true) {
                    boolArray.add(element = scanSdk.handleCall(call = call, result = result, dependencyContainer = dependencyContainer))
                }

                SdkDependencyType.ANTITHEFT_SDK -> if (sdkEnabledMap[dependency] == true) {
                    boolArray.add(element = antiTheftSdk.handleCall(call = call, result = result, activity = ActivityHolder.currentActivity))
                }

                SdkDependencyType.APP_LOCK_SDK -> if (sdkEnabledMap[dependency] == true) {
                    boolArray.add(element = appLockSdk.handle(call = call, result = result))
                }

                SdkDependencyType.PCAAS -> if (sdkEnabledMap[dependency] == true) {
                    boolArray.add(element = pcaasSdk.handleCall(call = call, result = result, activity = ActivityHolder.currentActivity))
                }

                else -> Unit
            }
        }
        return boolArray
    }

    /**
     * Each EventChannel takes the handler its field holds right now, so onAttachedToService must
     * create the handlers before calling this. Calling it earlier would register null and leave
     * those channels with no listener.
     */
    private fun initAutomatedSdkEventsChannel(flutterEngine: FlutterEngine) {
        Logger.info("$tag initAutomatedSdkEventsChannel", "initAutomatedSdkEventsChannel")
        mainEventsChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, EVROVIO_EVENTS_CHANNEL_NAME).apply {
            setStreamHandler(mainSdkEventsHandler)
        }
        antimalwareEventsChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, EVROVIO_ANTIMALWARE_EVENTS_CHANNEL_NAME).apply {
            setStreamHandler(antimalwareEventsHandler)
        }

        zenlaVexEventsChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, EVROVIO_SCAM_ALERT_EVENTS_CHANNEL_NAME).apply {
            setStreamHandler(zenlaVexEventsHandler)
        }

        vpnEventsChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, EVROVIO_VPN_EVENTS_CHANNEL_NAME).apply {
            setStreamHandler(vpnEventsHandler)
        }

    }

    /**
     * Kept apart from the four data channels. Its handler feeds antimalwareFacade's scan callbacks
     * sink rather than its event sink.
     */
    private fun initCallbacksEventsChannel(flutterEngine: FlutterEngine) {
        Logger.info(tag + " initCallbacksEventsChannel", "initCallbacksEventsChannel")
        callbacksEventsChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, EVROVIO_CALLBACKS_EVENTS_CHANNEL_NAME).apply {
            setStreamHandler(callbacksEventsHandler)
        }
    }

    /**
     * Only mandatorySdk receives activity results; the optional handlers never see them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        Logger.info(
            "$tag Service onActivityResult",
            "Service requestCode ${requestCode}, resultCode $resultCode, data $data",
        )
        mandatorySdk.onActivityResult(requestCode = requestCode, resultCode = resultCode, data = data)
    }

    /**
     * The flag is cleared first, then the facades switch to background flow before their sinks are
     * removed. Channel handlers are cleared so Dart gets no further dispatch. Each stream handler
     * then hands its facade a null sink, and the handler fields are dropped so the next attach
     * builds fresh ones.
     */
    override fun onDetachedFromService() {
        Logger.info(tag + " onDetachedFromService", "onDetachedFromService")
        attachedToService = false
        sdkFacade.privacyFacade.switchToBackgroundDataFlow()
        sdkFacade.antimalwareFacade.switchToBackgroundDataFlow()
        sdkFacade.zenlaVexFacade.switchToBackgroundDataFlow()
        sdkFacade.vpnFacade.switchToBackgroundDataFlow()
        methodChannel?.setMethodCallHandler(null)
        mainEventsChannel?.setStreamHandler(null)
        antimalwareEventsChannel?.setStreamHandler(null)
        zenlaVexEventsChannel?.setStreamHandler(null)
        vpnEventsChannel?.setStreamHandler(null)
        callbacksEventsChannel?.setStreamHandler(null)
        // resetEventListener calls each facade's listener with null, so setActiveEventSink(null)
        // or setActiveScanCallbacksSink(null) runs even if Dart never cancelled the stream; with a
        // null sink the lambda takes its logging branch.
        mainSdkEventsHandler?.resetEventListener()
        antimalwareEventsHandler?.resetEventListener()
        zenlaVexEventsHandler?.resetEventListener()
        vpnEventsHandler?.resetEventListener()
        callbacksEventsHandler?.resetEventListener()
        mainSdkEventsHandler = null
        antimalwareEventsHandler = null
        zenlaVexEventsHandler = null
        vpnEventsHandler = null
        callbacksEventsHandler = null
        Logger.info(tag + " onDetachedFromService", "onDetachedFromService - DONE")
    }

    /**
     * Order matters here. Handlers are built first because channel registration captures the field
     * values. The enabled map is filled before the method channel can deliver calls.
     * attachedToService becomes true only after every channel exists.
     */
    override fun onAttachedToService(context: Context, flutterEngine: FlutterEngine) {
        Logger.info(tag + " onAttachedToService", "onAttachedToService")
        this.context = context
        // Update listeners for events
        mainSdkEventsHandler = EventStreamHandler { eventSink ->
            Logger.info(tag, "mainSdkEventsStreamHandler - with eventSink: $eventSink")
            sdkFacade.privacyFacade.setActiveEventSink(eventSink)
            if (attachedToService && eventSink != null) {
                sdkFacade.privacyFacade.switchToEventsForegroundDataFlow()
                sdkFacade.privacyFacade.handleResumeWithStoredEvents()
            } else {
                Logger.info(tag, "mainSdkEventsStreamHandler - isAttachedToService: $attachedToService")
            }
        }

        // Follows the same pattern for antimalwareFacade, which resumes through resumeEvents
        // instead of a stored-events replay call.
        antimalwareEventsHandler = EventStreamHandler { eventSink ->
            Logger.info(tag, "antimalwareSdkEventsStreamHandler - with eventSink: $eventSink")
            sdkFacade.antimalwareFacade.setActiveEventSink(eventSink)
            if (attachedToService && eventSink != null) {
                sdkFacade.antimalwareFacade.switchToEventsForegroundDataFlow()
                sdkFacade.antimalwareFacade.resumeEvents()
            } else {
                Logger.info(tag, "antimalwareSdkEventsStreamHandler - isAttachedToService: $attachedToService")
            }
        }

        // The zenlaVex and vpn handlers follow the same pattern and both replay through
        // handleResumeWithStoredEventsData.
        zenlaVexEventsHandler = EventStreamHandler { eventSink ->
            Logger.info(tag, "zenlaVexSdkEventsStreamHandler - with eventSink: $eventSink")
            sdkFacade.zenlaVexFacade.setActiveEventSink(eventSink)

            if (attachedToService && eventSink != null) {
                sdkFacade.zenlaVexFacade.switchToEventsForegroundDataFlow()
                sdkFacade.zenlaVexFacade.handleResumeWithStoredEventsData()
            } else {
                Logger.info(tag, "zenlaVexSdkEventsStreamHandler - isAttachedToService: $attachedToService")
            }
        }

        vpnEventsHandler = EventStreamHandler { eventSink ->
            Logger.info(tag, "vpnSdkEventsStreamHandler - with eventSink: $eventSink")
            sdkFacade.vpnFacade.setActiveEventSink(eventSink)

            if (attachedToService && eventSink != null) {
                sdkFacade.vpnFacade.switchToEventsForegroundDataFlow()
                sdkFacade.vpnFacade.handleResumeWithStoredEventsData()
            } else {
                Logger.info(tag, "vpnSdkEventsStreamHandler - isAttachedToService: $attachedToService")
            }
        }

        // Unlike the other four, this handler sets the scan callbacks sink on antimalwareFacade
        // and only switches to scan foreground flow, with no replay step.
        callbacksEventsHandler = EventStreamHandler { eventSink ->
            Logger.info(tag, "callbacksEventsStreamHandler - with eventSink: $eventSink")
            sdkFacade.antimalwareFacade.setActiveScanCallbacksSink(eventSink)

            if (attachedToService && eventSink != null) {
                sdkFacade.antimalwareFacade.switchToScanForegroundDataFlow()
            } else {
                Logger.info(tag, "callbacksEventsStreamHandler - isAttachedToService: $attachedToService")
            }
        }

        // Update dependency enabled map
        SdkDependencyType.entries.forEach { sdkDependency ->
            if (sdkDependency != SdkDependencyType.NOT_SUPPORTED) {
                // NOT_SUPPORTED never gets an entry. Every other type is set to the checker's true
                // or false answer.
                sdkEnabledMap[sdkDependency] = sdkDependencyResolver.isSupported(sdkDependency)
            }
        }

        initMethodChannel(flutterEngine)
        initAutomatedSdkEventsChannel(flutterEngine)
        initCallbacksEventsChannel(flutterEngine)

        // Set last, so stream callbacks see true only once every channel is registered.
        attachedToService = true
        Logger.info(tag + " onAttachedToService", "onAttachedToService - DONE")
    }

    override fun onReattachedToActivity() {
        // Cancels the shared ScopeHolder that mandatorySdk, antimalwareSdk and scanSdk receive as
        // their scope; nothing in this class recreates it.
        dependencyContainer.cancel()
    }

    override fun onDetachedFromActivity() {
        // Only antimalwareFacade's stored data is reset; the other facades keep theirs.
        sdkFacade.antimalwareFacade.resetStoredData()
    }

    /**
     * Joins the mandatory answers with the optional ones and treats the call as resolved if any
     * handler returned true. Example: mandatory [false, false, true, false] plus optional [false]
     * resolves. This method replies only when nothing returned true; on success the reply is left
     * to the handlers.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Logger.info(tag + " onMethodCall", "onMethodCall: ${call.method}")

        val sdkDependencies = arrayListOf<Boolean>()
        sdkDependencies.addAll(resolveWithMandatorySdks(call = call, result = result))
        sdkDependencies.addAll(resolveWithOptionalSdks(call = call, result = result))

        // firstOrNull gives true when any entry is true and null otherwise, so the else branch
        // covers both an all-false list and an empty one.
        val methodResolved = sdkDependencies.firstOrNull { it == true }
        if (methodResolved == true) {
            Logger.info(tag + " onMethodCall", "Resolved method: ${call.method}")
        } else {
            result.notImplemented()
            Logger.debug(tag + " onMethodCall", "Unsupported method: ${call.method}")
        }
    }

    /**
     * Adapts a Flutter StreamHandler to a single callback. onListen passes a MainThreadEventSink
     * that wraps Flutter's sink, while onCancel or resetEventListener passes null, so the callback
     * never gets the raw sink.
     */
    inner class EventStreamHandler(private val externalListener: ((EventSink?) -> Unit)?) : StreamHandler {
        private var currentEventSink: MainThreadEventSink? = null
        private fun setEventListener(events: EventSink?) {
            Logger.info("$tag EventsStreamHandler", "setEventListener: $events")
            // A null sink from Flutter is passed on as null rather than wrapped.
            currentEventSink = if (events != null) MainThreadEventSink(events) else null
            externalListener?.invoke(currentEventSink)
        }

        /**
         * Called by onCancel and directly by onDetachedFromService; in both cases the callback
         * receives null.
         */
        fun resetEventListener() {
            Logger.info("$tag EventsStreamHandler", "resetEventListener: $currentEventSink")
            currentEventSink = null
            externalListener?.invoke(null)
        }

        override fun onListen(arguments: Any?, events: EventSink?) {
            Logger.info("$tag EventsStreamHandler", "onListen: $events")
            setEventListener(events)
        }

        override fun onCancel(arguments: Any?) {
            Logger.info("$tag EventsStreamHandler", "onCancel: $arguments")
            resetEventListener()
        }
    }

    /**
     * These names must match the ones used on the Dart side, because Flutter pairs channels by
     * name on the shared binary messenger.
     */
    private companion object {
        private const val EVROVIO_CHANNEL_NAME = "evrovio"
        private const val EVROVIO_EVENTS_CHANNEL_NAME = "evrovio_events"
        private const val EVROVIO_ANTIMALWARE_EVENTS_CHANNEL_NAME = "evrovio_events_antimalware"
        private const val EVROVIO_SCAM_ALERT_EVENTS_CHANNEL_NAME = "evrovio_events_scam_alert"
        private const val EVROVIO_VPN_EVENTS_CHANNEL_NAME = "evrovio_events_vpn"
        private const val EVROVIO_CALLBACKS_EVENTS_CHANNEL_NAME = "evrovio_callbacks_events"
    }
}
