/*
 * Bridges Flutter method-channel calls to the antimalware SDK manager and forwards SDK events back
 * to the plugin facade. resolveMethodCall maps the call name to a command and runs it: some
 * branches answer the Flutter result at once through a shared response value, and others answer
 * later from SDK callbacks or a coroutine. A successful INITIALIZE registers handleEvent as the
 * SDK event listener, so no events reach the facade before the SDK has initialised. handleEvent
 * filters the events, turns some of them into plugin-side models and reports each one that maps.
 * The VPN permission request spans two calls: requestVpnPermission stores the pending result, and
 * onActivityResult answers and clears it.
 */
package app.bridge

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Process
import android.text.TextUtils
import antimalware2.EvroVioManager
import antimalware2.LoginManager
import app.evrovio.ServiceSettingsStore
import app.notifications.NotificationHandler
import app.notifications.PushNotificationHandler
import app.platform.Logger
import app.platform.NotificationHelper
import app.platform.PluginTag
import com.lantavia.evrovio.model.OPEventSubscriptionChanged
import com.lantavia.evrovio.model.error.mapErrorCode
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.method.commands.EvrovioCommonMethods
import com.lantavia.evrovio.model.push.PushNotificationsConfig
import com.lantavia.evrovio.model.vpn.events.OPNotificationStatus
import com.lantavia.evrovio.model.vpn.events.OPNotificationUpdateEvent
import com.lantavia.evrovio.model.vpn.events.OPVpnErrorEvent
import com.lantavia.epaassdk.antitheft.ANTITHEFT
import com.lantavia.epaassdk.pelridor.APP_ANOMALY
import com.lantavia.epaassdk.applock.APP_LOCK
import com.lantavia.epaassdk.belbedex.CHAT_PROTECTION
import com.lantavia.epaassdk.cloudcomm.ACCOUNT
import com.lantavia.epaassdk.cloudcomm.AccountInfo
import com.lantavia.epaassdk.cloudcomm.SubscriptionInfo
import com.lantavia.epaassdk.core.EvroVioError
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.Events
import com.lantavia.epaassdk.privacy.ACCOUNT_PRIVACY
import com.lantavia.epaassdk.zenlavex.SCAM_ALERT
import com.lantavia.epaassdk.scan.ANTIMALWARE
import com.lantavia.epaassdk.vpn.NotificationStatus
import com.lantavia.epaassdk.vpn.VPN
import com.lantavia.epaassdk.wp.WEB_PROTECTION
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import evrovio.plugin.EvrovioSdkFacade
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Handles the shared commands for one activity-call handler; the Boolean results of
 * resolveMethodCall and onActivityResult tell the caller whether this module consumed the call or
 * the request code.
 */
class ServiceModule(
    private val service: EvroVioManager,
    private val context: Context,
    private val moshi: Moshi,
    private val dataFlowManager: EvrovioSdkFacade,
    private val evrovioNotificationsManager: NotificationHandler,
    private val evrovioPushNotificationsManager: PushNotificationHandler,
    private val settingsStoreManager: ServiceSettingsStore
) : ActivityCallHandler2 {

    // Result waiting for the answer of the VPN permission dialog
    private var pendingResult: MethodChannel.Result? = null

    /**
     * Read from PluginTag on every access, so log lines always use the current tag.
     */
    private val tag: String
        get() = PluginTag.get()

    // Reads an argument of the call, falling back to the default when it is missing or of another type
    private inline fun <reified T> MethodCall.customArgument(key: String, default: T): T =
        argument<Any>(key) as? T ?: default

    /**
     * Runs for every SDK event once initialisation has succeeded. Unsupported events are only
     * logged. Supported ones are wrapped in a timestamped EventContainerModel, either as they are
     * or mapped to a plugin model first, and then handed to the facade.
     */
    private fun handleEvent(event: Events) {
        Logger.verbose(tag, "SDK emitted event: $event")

        // only a fixed set of events is forwarded
        if (isSupportedEvent(event)) {
            // Stays null when mapping throws or when a notification update carries a status this
            // code does not map; both cases end in the debug log and early return below.
            var dataEvent: EventContainerModel? = null
            // Only connection-trigger events set this, so only they are reported with the VPN
            // dispatch flag set to true.
            var shouldDispatchToVpn = false

            // use exception handler to catch any issues with mapping
            try {
                dataEvent = when (event) {
                    is ACCOUNT.EVT_SUBSCRIPTION_CHANGED -> when (event.subscriptionResponse) {
                        is EvroVioResponse.Success -> {
                            // A successful subscription response keeps the event's appId and
                            // status along with the subscription info.
                            val op = OPEventSubscriptionChanged(
                                appId = event.appId,
                                status = event.status,
                                subscriptionInfo = (event.subscriptionResponse as EvroVioResponse.Success<SubscriptionInfo>).response
                            )
                            EventContainerModel(timestamp = System.currentTimeMillis(), event = op)
                        }

                        is EvroVioResponse.Error -> {
                            // The error form carries only the SDK error code and message; appId,
                            // status and subscription info are left unset.
                            val op = OPEventSubscriptionChanged(
                                error = (event.subscriptionResponse as EvroVioResponse.Error<EvroVioError>).error.getCode(),
                                errorMessage = (event.subscriptionResponse as EvroVioResponse.Error<EvroVioError>).error.message
                            )
                            EventContainerModel(timestamp = System.currentTimeMillis(), event = op)
                        }
                    }

                    is VPN.EVT_NOTIFICATION_UPDATE -> {
                        // Only the Status and Connected notification states are mapped; any other
                        // state gives null and the event is dropped.
                        val op = when (event.status) {
                            is NotificationStatus.Status -> {
                                OPNotificationUpdateEvent(
                                    status = OPNotificationStatus.OPStatus(state = (event.status as NotificationStatus.Status).state)
                                )
                            }

                            is NotificationStatus.Connected -> {
                                // mapOf with one argument takes a Pair, so each traffic field
                                // becomes a map with a single entry.
                                OPNotificationUpdateEvent(
                                    status = OPNotificationStatus.OPConnected(
                                        downloadTrafficInfo = mapOf((event.status as NotificationStatus.Connected).downloadTrafficInfo),
                                        uploadTrafficInfo = mapOf((event.status as NotificationStatus.Connected).uploadTrafficInfo),
                                        sessionStartTimestamp = (event.status as NotificationStatus.Connected).sessionStartTimestamp,
                                        speedInfo = (event.status as NotificationStatus.Connected).speedInfo
                                    )
                                )
                            }

                            else -> null
                        }

                        if (op != null) EventContainerModel(timestamp = System.currentTimeMillis(), event = op) else null
                    }

                    is VPN.EVT_CONNECTION_TRIGGER -> {
                        shouldDispatchToVpn = true
                        EventContainerModel(timestamp = System.currentTimeMillis(), event = event)
                    }

                    is VPN.EVT_ON_ERROR -> {
                        // Carries two views of the same error: the mapped plugin code, and the
                        // SDK's own code turned into a string.
                        val op = OPVpnErrorEvent(event.error.mapErrorCode().code, null, event.error.getCodeFromError().toString())
                        EventContainerModel(timestamp = System.currentTimeMillis(), event = op)
                    }

                    else -> EventContainerModel(timestamp = System.currentTimeMillis(), event = event)
                }
            } catch (e: Exception) {
                // Swallowing the exception leaves dataEvent null, so one bad event is logged and
                // dropped without stopping later events.
                e.printStackTrace()
            }

            if (dataEvent == null) {
                Logger.debug("$tag events delegate", "Error when trying to handle received event: $event")
                return
            }

            Logger.info("$tag events delegate", "Consuming event: $event")
            // Reports only events that passed both the support filter and mapping.
            dataFlowManager.reportEvent(dataEvent, shouldDispatchToVpn)
        } else {
            Logger.warning("$tag events delegate", "Unsupported Event: $event")
        }
    }

    /**
     * Checks only the current process: it returns true when this process's name is the package
     * name, a colon and the given name. For example, with package "pkg" and processName "vpn", it
     * is true only when called from the process named "pkg:vpn". An empty processName would have
     * to match "pkg:", so the main process gives false.
     */
    private fun isProcessRunning(processName: String): Boolean {
        val pid = Process.myPid()
        val applicationId = context.packageName
        Logger.info("$tag isAndroidProcessRunning", "Using applicationId: $applicationId to check for processName: $processName")
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningApps = manager.runningAppProcesses
        for (procInfo in runningApps) {
            if (procInfo.pid == pid) {
                val runningProcessName = procInfo.processName
                if (!TextUtils.isEmpty(runningProcessName) && runningProcessName == "$applicationId:$processName") {
                    Logger.info("$tag isAndroidProcessRunning", "Found processName: $runningProcessName")
                    return true
                }
            }
        }
        return false
    }

    /**
     * The allow-list of forwarded events; an event type missing here is logged as unsupported in
     * handleEvent, even if a mapping branch exists for it.
     */
    private fun isSupportedEvent(event: Events) = event is WEB_PROTECTION.EVT_DOMAIN_BLOCKED ||
        event is WEB_PROTECTION.EVT_ON_STATUS_CHANGE ||
        event is ANTIMALWARE.EVT_ON_MOUNT_RESULT ||
        event is ANTIMALWARE.EVT_ON_DOWNLOAD_RESULT ||
        event is ANTIMALWARE.EVT_ON_INSTALL_RESULT ||
        event is ACCOUNT.EVT_SUBSCRIPTION_CHANGED ||
        event is ANTITHEFT.EVT_ALARM_RECEIVED ||
        event is APP_ANOMALY.EVT_ALERT ||
        event is ACCOUNT.EVT_WRONG_CREDENTIALS ||
        event is APP_LOCK.EVT_APP_UNLOCK ||
        event is ACCOUNT_PRIVACY.EVT_ON_SCAN_COMPLETED ||
        event is SCAM_ALERT.EVT_ON_URL_ALERT ||
        event is SCAM_ALERT.EVT_ON_NOTIFICATION_ALERT ||
        event is SCAM_ALERT.EVT_ON_SMS_ALERT ||
        event is CHAT_PROTECTION.EVT_CHAT_ALERT ||
        event is VPN.EVT_DM_UPDATE ||
        event is VPN.EVT_STATE_CHANGED ||
        event is VPN.EVT_TRAFFIC_UPDATED ||
        event is VPN.EVT_CONNECTION_TRIGGER ||
        event is VPN.EVT_NOTIFICATION_UPDATE ||
        event is VPN.EVT_ON_ERROR

    /**
     * Without an activity no dialog can be shown, so the call answers false. VpnService.prepare
     * returns null when permission is already held, and then the call answers true at once.
     */
    private fun requestVpnPermission(activity: Activity?, result: MethodChannel.Result) {
        if (activity == null) {
            result.success(false)
            return
        }

        val intent = VpnService.prepare(context)
        if (intent != null) {
            // request VPN permission to the user
            activity.startActivityForResult(intent, REQUEST_VPN_PERMISSIONS)
            // The result stays open until onActivityResult answers it with the user's choice.
            pendingResult = result
        } else {
            // we already have VPN permissions
            result.success(true)
        }
    }

    /**
     * Claims only its own request code and returns false for any other, so other handlers can take
     * the rest. A cancelled dialog gives a result code other than RESULT_OK and answers false.
     * Clearing the field afterwards stops the same result being answered twice.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Bundle?): Boolean {
        // handle only VPN permission code to avoid conflicts between packages
        if (REQUEST_VPN_PERMISSIONS == requestCode) {
            pendingResult?.success(resultCode == Activity.RESULT_OK)
            pendingResult = null

            return true
        }

        return false
    }

    /**
     * Returns false for calls this module does not handle, so the caller can pass them on. Returns
     * true once a supported call has been dispatched, even when the answer is still to come from a
     * callback or coroutine.
     */
    override fun resolveMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity?,
        isFlutterCall: Boolean,
        externalScope: CoroutineScope
    ): Boolean {
        // Names that no command matches come back as NOT_SUPPORTED and are declined here;
        // supported commands without a branch below reach the else branch and are declined too.
        val methodId = EvrovioCommonMethods.fromString(call.method)
        if (methodId == EvrovioCommonMethods.NOT_SUPPORTED) return false

        // Set by branches that answer synchronously; leaving it null means the branch answers the
        // result itself or will answer later.
        var responseTrigger: Any? = null
        when (methodId) {
            EvrovioCommonMethods.GET_ACCOUNT_INFO -> {
                // The answer is sent from the SDK callback: on success, the account info as a
                // Moshi JSON string; on error, a Flutter error whose code is the SDK code as text.
                service.requestAccountInfo { r ->
                    if (r is EvroVioResponse.Success) {
                        val res = moshi.adapter(AccountInfo::class.java).toJson(r.response)
                        result.success(res)
                        Logger.info("$tag getAccountInfo", "${r.response}")
                    } else if (r is EvroVioResponse.Error) {
                        result.error("${r.error.getCode()}", "${r.error.message}", null)
                        Logger.debug("$tag getAccountInfo", "${r.error.message}")
                    }
                }
            }

            EvrovioCommonMethods.IS_ANDROID_PROCESS_RUNNING -> {
                val processName = call.customArgument(ARG_PROCESS_NAME, "")
                // A Boolean answer, sent through responseTrigger at the end.
                responseTrigger = isProcessRunning(processName)
            }

            // Answered directly instead of through responseTrigger, which would also work for a
            // String; a failing SDK call answers an empty string, not an error.
            EvrovioCommonMethods.GET_DEVICE_ID -> {
                try {
                    result.success(service.getDeviceId())
                } catch (e: Exception) {
                    result.success("")
                }
            }

            // A fixed text answer sent through responseTrigger.
            EvrovioCommonMethods.GET_PLUGIN_INFO -> {
                val res = "SDK Ver:1.4.142; Plugin Ver:1.0-SNAPSHOT:176"
                responseTrigger = res
            }

            EvrovioCommonMethods.GET_SUBSCRIPTION -> {
                service.requestSubscriptionInfo { r ->
                    if (r is EvroVioResponse.Success) {
                        // The reply merges the current feature list into a copy of the
                        // subscription info before serialising it, so the Dart side gets both in
                        // one JSON object.
                        val features = service.getSubscriptionFeatures()
                        val res = r.response.copy(features = features)
                        val resJsonString = moshi.adapter(SubscriptionInfo::class.java).toJson(res)
                        result.success(resJsonString)
                        Logger.info("$tag subscriptionFeatures", "$features")
                        Logger.info("$tag getSubscription", "$resJsonString")
                    } else if (r is EvroVioResponse.Error) {
                        result.error("${r.error.getCode()}", "${r.error.message}", null)
                        Logger.debug("$tag getSubscription", "${r.error.message}")
                    }
                }
            }

            EvrovioCommonMethods.GET_SUBSCRIPTION_FEATURES -> {
                // Runs in the caller's scope on the main thread, so this method returns true
                // before the answer is sent. Any exception in fetching or serialising the features
                // answers with ERROR_CODE instead.
                externalScope.launch(Dispatchers.Main) {
                    try {
                        val features = service.getSubscriptionFeatures()
                        // Serialises as a JSON array of strings: a list of two feature names
                        // becomes a JSON array with two string elements.
                        val adapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(MutableList::class.java, String::class.java))
                        val json = adapter.toJson(features)
                        result.success(json)
                        Logger.info("$tag $methodId", "featuresJson: $json")
                    } catch (ex: Exception) {
                        result.error(ERROR_CODE, "Failed to resolve subscription features", null)
                        Logger.debug("$tag $methodId", "features ERROR: $ex")
                    }
                }
            }

            EvrovioCommonMethods.CHECK_SUBSCRIPTION -> {
                // A missing or non-String appId is passed to the SDK as an empty string.
                val appId = call.customArgument(ARG_APP_ID, "")
                service.checkSubscription(appId) { r ->
                    if (r is EvroVioResponse.Success) {
                        val res = moshi.adapter(SubscriptionInfo::class.java).toJson(r.response)
                        result.success(res)
                        Logger.info("$tag $methodId", "$res")
                    } else if (r is EvroVioResponse.Error) {
                        result.error("${r.error.getCode()}", "${r.error.message}", null)
                        Logger.debug("$tag $methodId", "${r.error.message}")
                    }
                }
            }

            EvrovioCommonMethods.HANDLE_PUSH -> {
                // The Dart side hands the payload on as a map (or as JSON text); a missing or malformed
                // one skips handling, but the call is still answered with the login state.
                val payload = when (val arg = call.argument<Any>(ARG_PAYLOAD)) {
                    is Map<*, *> -> JSONObject(arg)
                    is String -> runCatching { JSONObject(arg) }.getOrNull()
                    else -> null
                }
                if (payload != null) {
                    service.handlePush(payload)
                }
                // Answered on every path, including when the payload is missing or is not valid
                // JSON.
                val isLoggedIn = LoginManager.isLoggedIn()
                responseTrigger = isLoggedIn
            }

            EvrovioCommonMethods.INITIALIZE -> {
                // Saving params.
                if (isFlutterCall) settingsStoreManager.storeInitializationParams(call)

                // When no notification settings exist, the VPN notification id passed to the SDK
                // is null.
                val settings = evrovioNotificationsManager.getSettings()
                val notification = evrovioNotificationsManager.buildNotification(context)
                // Left null when the argument is missing or is not a map; the JSON object is built
                // only from a map.
                val revokedVpnMap = call.argument<Any>("revokedVpnNotification") as? Map<String, Any?>
                val revokedVpnJson = revokedVpnMap?.let { JSONObject(it) }

                // Each missing or wrongly typed argument falls back to its default: empty strings,
                // and 5 for both photo limits. Because the cast checks the exact type, a Long sent
                // for a photo limit also gives 5.
                service.initialize(
                    ctx = context,
                    partnerId = call.customArgument(ARG_PARTNER_ID, ""),
                    appId = call.customArgument(ARG_APP_ID, ""),
                    firebaseId = call.customArgument(ARG_FIREBASE_ID, ""),
                    clientId = call.customArgument(ARG_CLIENT_ID, ""),
                    productIdWhitelist = call.customArgument(ARG_PRODUCT_ID_WHITELIST, ""),
                    appLockMaxPhotos = call.customArgument(ARG_APP_LOCK_MAX_PHOTOS, 5),
                    antiTheftMaxPhotos = call.customArgument(ARG_ANTI_THEFT_MAX_PHOTOS, 5),
                    typeLogin = call.customArgument(ARG_TYPE_LOGIN, ""),
                    vpnNotificationId = settings?.id,
                    vpnNotification = notification,
                    revokedVpnNotification = NotificationHelper.createRevokedVpnNotification(context, moshi, revokedVpnJson)
                ) { r ->
                    if (r is EvroVioResponse.Success) {
                        // The event listener is attached only after a successful initialisation,
                        // so events start reaching handleEvent only from this point. The result is
                        // answered after the listener is set.
                        service.setEventListener { event ->
                            handleEvent(event)
                        }
                        result.success(true)
                        Logger.info("$tag initialize", "Initialization successful")
                    } else if (r is EvroVioResponse.Error) {
                        result.error("${r.error.getCode()}", r.error.message, null)
                        Logger.debug("$tag initialize", r.error.message)
                    }
                }
            }

            EvrovioCommonMethods.REGISTER_FOR_PUSH_NOTIFICATIONS -> {
                // The map is turned into JSON text and then parsed by Moshi into the config type;
                // a missing map, or text that fails to parse, leaves config null.
                val configMap = call.argument<Any>(ARG_PUSH_NOTIFICATIONS_CONFIG) as? Map<String, Any?>
                val configJson = configMap?.let { JSONObject(it).toString() }
                Logger.info(tag, "PushNotificationsConfig json string: $configJson")
                val config = if (configJson == null) {
                    null
                } else {
                    try {
                        moshi.adapter(PushNotificationsConfig::class.java).fromJson(configJson)
                    } catch (e: Exception) {
                        Logger.error(tag, "PushNotificationsConfig parse error", e)
                        null
                    }
                }

                // A parsed config is stored in the push handler before its destinations are
                // registered with the SDK, and the call is answered true directly. A null config
                // is answered false through responseTrigger instead.
                if (config != null) {
                    evrovioPushNotificationsManager.setConfig(config)
                    service.registerPushDestinations(config.pushDestinations.toList())
                    result.success(true)
                }
                if (config == null) {
                    responseTrigger = false
                }
            }

            EvrovioCommonMethods.REQUEST_VPN_PERMISSIONS -> {
                // The answer comes from requestVpnPermission or, when a dialog is shown, later
                // from onActivityResult.
                requestVpnPermission(activity, result)
            }

            EvrovioCommonMethods.UPDATE_NOTIFICATIONS_PERMISSION_BY_USER -> {
                // Null when the flag is missing or is not a Boolean; the stored setting is then
                // left as it is, but the call is still answered true.
                val value = call.customArgument<Boolean?>(ARG_ARE_NOTIFICATIONS_ENABLED, null)
                Logger.info(tag, "Settings updateNotificationsPermissionByUser: $value")

                if (value != null) {
                    evrovioNotificationsManager.setEnabled(value)
                }
                responseTrigger = true
            }

            else -> return false
        }

        // Synchronous results are answered here; asynchronous branches answer from their callbacks.
        if (responseTrigger != null) {
            // Only non-null values are sent, so branches that answer themselves are not answered a
            // second time here.
            result.success(responseTrigger)
        }

        return true
    }

    /**
     * The argument keys must match the names the Dart side uses when it builds the call arguments.
     */
    companion object {
        // request code of the VPN permission dialog
        private const val REQUEST_VPN_PERMISSIONS = 5300

        /**
         * The Flutter error code used when resolving subscription features fails; SDK errors use
         * their own codes instead.
         */
        private const val ERROR_CODE = "0"

        private const val ARG_PROCESS_NAME = "processName"
        private const val ARG_APP_ID = "appId"
        private const val ARG_PAYLOAD = "payload"
        private const val ARG_PARTNER_ID = "partnerId"
        private const val ARG_FIREBASE_ID = "firebaseId"
        private const val ARG_CLIENT_ID = "clientId"
        private const val ARG_PRODUCT_ID_WHITELIST = "productIdWhitelist"
        private const val ARG_APP_LOCK_MAX_PHOTOS = "appLockMaxPhotos"
        private const val ARG_ANTI_THEFT_MAX_PHOTOS = "antiTheftMaxPhotos"
        private const val ARG_TYPE_LOGIN = "typeLogin"
        private const val ARG_PUSH_NOTIFICATIONS_CONFIG = "pushNotificationsConfig"
        private const val ARG_ARE_NOTIFICATIONS_ENABLED = "areNotificationsEnabled"
    }
}
