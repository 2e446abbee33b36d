/*
 * Turns VPN events, each given as an event id plus a JSON container, into connection attempts and
 * system notifications. handleEvent matches the id against four event class names and passes the
 * JSON to one handler. That handler decodes it with Moshi, casts the inner event, reads
 * notification settings from the feature settings repository and posts through the notification
 * handler. All four handlers run under one shared Mutex, which also guards the throttle timestamp
 * for connected-state updates. Auto-connect first resolves and saves the active connection
 * options, emitting a draft-merged event to the app when a draft was used, then reports the
 * connect result as a notification.
 */
package handler.vpn

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.notifications.vpn.VpnConnectionStateNotificationPayload
import com.lantavia.evrovio.model.settings.common.notification.NotificationActionSettings
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.model.settings.feature.vpn.VpnFeatureSettings
import com.lantavia.evrovio.model.vpn.OPConnectionOptions
import com.lantavia.evrovio.model.vpn.events.OPDraftMergedInNativeEvent
import com.lantavia.evrovio.model.vpn.events.OPNotificationStatus
import com.lantavia.evrovio.model.vpn.events.OPNotificationUpdateEvent
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.vpn.VPN.EVT_CONNECTION_TRIGGER
import com.lantavia.epaassdk.vpn.VPN.EVT_ON_ERROR
import com.lantavia.epaassdk.vpn.VPN.EVT_STATE_CHANGED
import com.lantavia.epaassdk.vpn.VpnError
import com.lantavia.epaassdk.vpn.VpnState
import com.squareup.moshi.Moshi
import eventhandler.EventHandler
import app.inapp.InAppNotificationsManager
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.notifications.NotificationHandler
import app.platform.ByteSizeFormatter
import app.platform.Logger
import app.platform.NotificationHelper
import app.platform.PluginTag
import app.resources2.StringIds
import app.settings.FeatureSettingsRepository
import app.evrovio.ServiceSettingsStore
import antimalware2.VpnController

/**
 * Handles the four VPN event ids. Every dependency is injected through the constructor, and the
 * only mutable state is the mutex and the throttle pair below.
 */
class VpnEventHandler constructor(
    private val context: Context,

    private val moshi: Moshi,

    private val featuresSettingsService: FeatureSettingsRepository,

    private val vpnService: VpnController,

    private val settingsStoreManager: ServiceSettingsStore,

    private val evrovioNotificationsManager: NotificationHandler,

    private val inAppNotificationsManager: InAppNotificationsManager
) : EventHandler {

    /**
     * Serializes the four handlers, so the settings reads, draft merging and notification posting
     * for one event finish before the next event starts. withLock releases it even when a handler
     * returns early from inside the block or throws.
     */
    private val mutex = Mutex()

    // Throttles updates of the connected-state notification
    private var lastNotificationTime = 0L
    /**
     * Minimum gap between two connected-state notifications. Example: if the last one was posted
     * at 10_000 ms, an update at 10_600 gives a difference of 600 and is dropped, while one at
     * 11_000 gives 1000 and is posted. Because lastNotificationTime starts at 0, the first update
     * always passes.
     */
    private var notificationIntervalMs = 1000L

    /**
     * Dispatches on the fully qualified class name of the event type, so eventId must be built
     * from the same class names. Ids that match none of the four branches are only logged by the
     * entry line. inForeground is not read here.
     */
    override suspend fun handleEvent(
        eventId: String,
        eventModelJson: String,
        inForeground: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        Logger.info("${PluginTag.tag} processEvent", eventId)

        if (eventId == EVT_CONNECTION_TRIGGER::class.java.name) {
            Logger.info("${PluginTag.tag} VPN.EVT_CONNECTION_TRIGGER", eventModelJson)
            handleOnVpnConnectionTrigger(eventModelJson, eventEmitter)
        } else if (eventId == EVT_STATE_CHANGED::class.java.name) {
            Logger.info("${PluginTag.tag} VPN.EVT_STATE_CHANGED", eventModelJson)
            handleOnVpnStateChanged(eventModelJson)
        } else if (eventId == OPNotificationUpdateEvent::class.java.name) {
            Logger.info("${PluginTag.tag} OPNotificationUpdateEvent", eventModelJson)
            handleOnVpnNotificationUpdate(eventModelJson)
        } else if (eventId == EVT_ON_ERROR::class.java.name) {
            Logger.info("${PluginTag.tag} VPN.EVT_ON_ERROR", eventModelJson)
            handleOnVpnError(eventModelJson, eventEmitter)
        }
    }

    /**
     * Decides between connecting and only warning. Worked cases: UnsecureWifi with
     * isUnsecuredWifiProtectionActive true connects. UnsecureWifi with that flag false or null
     * falls to the warning notification. AutoStarter connects whatever the flag says and gets no
     * result notification. Any other reason also gets the warning.
     */
    @SuppressLint("MissingPermission")
    private suspend fun handleOnVpnConnectionTrigger(
        eventModelJson: String,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        mutex.withLock {
            try {
                // A null decode result returns from the whole function. withLock still unlocks,
                // because it releases the lock in a finally block.
                val eventModel =
                    moshi.adapter(EventContainerModel::class.java).fromJson(eventModelJson)
                        ?: return

                // The cast throws if the container holds another event type. The catch below logs
                // that, and nothing else happens.
                val convertedEvent = eventModel.event as EVT_CONNECTION_TRIGGER

                // Comparing with true treats a missing setting the same as a disabled one.
                val isAutomaticWiFiProtectionActive =
                    featuresSettingsService.vpnSettings.isUnsecuredWifiProtectionActive == true

                if (convertedEvent.reason is EVT_CONNECTION_TRIGGER.AutoConnectReason.UnsecureWifi && isAutomaticWiFiProtectionActive) {
                    Logger.info(
                        "${PluginTag.tag} handleOnVpnConnectionTrigger",
                        "EVT_CONNECTION_TRIGGER UnsecureWifi is eligible"
                    )
                    tryVpnForceConnecting(eventEmitter)
                }
                else if (convertedEvent.reason is EVT_CONNECTION_TRIGGER.AutoConnectReason.AutoStarter) {
                    Logger.info(
                        "${PluginTag.tag} handleOnVpnConnectionTrigger",
                        "EVT_CONNECTION_TRIGGER AutoStarter"
                    )
                    // Passing true marks the attempt as boot-triggered. The connect callback then
                    // picks null settings and so posts no notification.
                    tryVpnForceConnecting(eventEmitter, true)
                }
                else {
                    // Reached for any reason that is neither an eligible UnsecureWifi trigger nor
                    // AutoStarter. The user is only warned, and no connect is attempted.
                    val notificationSettings =
                        featuresSettingsService.vpnSettings.networkConnectionIsNotSafeDetectedNotificationSettings

                    // A null result means the settings were missing or the builder returned null,
                    // and nothing is posted then. The in-app notification may already have been
                    // emitted inside the helper.
                    val notification =
                        createOrUpdateVpnNotification(notificationSettings, eventEmitter)
                    if (notification != null) {
                            evrovioNotificationsManager.showNotification(
                                context,
                                notification.first,
                                notification.second
                            )
                    }
                }
            } catch (error: Throwable) {
                // Catching Throwable keeps a bad payload, a failed cast or a notification error
                // from escaping handleEvent. The event is dropped after logging.
                Logger.error("${PluginTag.tag} handleOnVpnConnectionTrigger", "failed", error)
            }
        }
    }

    /**
     * Posts a disconnected notification after a VPN error and never reconnects. The settings
     * depend on the error kind: a revoked VPN permission uses
     * disconnectedByOtherAppNotificationSettings, and every other error uses
     * disconnectedByErrorNotificationSettings.
     */
    @SuppressLint("MissingPermission")
    private suspend fun handleOnVpnError(
        eventModelJson: String,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        mutex.withLock {
            try {
                val eventModel =
                    moshi.adapter(EventContainerModel::class.java).fromJson(eventModelJson)
                        ?: return

                // As in the other handlers, a container holding a different event type throws here
                // and ends in the catch below.
                val vpnDisconnectionEvent = eventModel.event as EVT_ON_ERROR
                Logger.info("${PluginTag.tag} handleOnVpnError", "EVT_ON_ERROR is eligible")

                val notificationSettings = if (vpnDisconnectionEvent.error is VpnError.VpnPermissionRevokedException) {
                    featuresSettingsService.vpnSettings.disconnectedByOtherAppNotificationSettings
                } else {
                    featuresSettingsService.vpnSettings.disconnectedByErrorNotificationSettings
                }

                // Null settings make the helper log and return null, so an error kind without
                // configured settings shows nothing.
                val notification =
                    createOrUpdateDisconnectedNotification(notificationSettings, eventEmitter)
                if (notification != null) {
                    evrovioNotificationsManager.showNotification(
                        context,
                        notification.first,
                        notification.second
                    )
                }
            } catch (error: Throwable) {
                Logger.error("${PluginTag.tag} handleOnVpnError", "failed", error)
            }
        }
    }

    /**
     * Refreshes the connected-state notification with traffic figures, at most once per
     * notificationIntervalMs. Only OPConnected statuses are handled; any other status is decoded
     * and then ignored.
     */
    @SuppressLint("MissingPermission")
    private suspend fun handleOnVpnNotificationUpdate(eventModelJson: String) {
        mutex.withLock {
            try {
                val eventModel =
                    moshi.adapter(EventContainerModel::class.java).fromJson(eventModelJson)
                        ?: return

                val convertedEvent: OPNotificationUpdateEvent =
                    eventModel.event as OPNotificationUpdateEvent
                val notificationSettings =
                    featuresSettingsService.vpnSettings.connectionStateNotificationSettings
                // The id, channel and icon of the connection-state notification all come from
                // these settings, so without them the update is skipped.
                if (notificationSettings == null) {
                    Logger.debug(
                        "${PluginTag.tag} handleOnVpnNotificationUpdate",
                        "failed - notification settings for connection state not available"
                    )
                    return
                }

                val vpnNotificationStatus = convertedEvent.status
                if (vpnNotificationStatus is OPNotificationStatus.OPConnected) {
                    val currentTime = System.currentTimeMillis()
                    val timeDifference = currentTime - lastNotificationTime
                    // The timestamp moves only when an update passes. A steady stream of updates
                    // therefore still yields one notification per interval instead of being held
                    // back forever.
                    if (timeDifference >= notificationIntervalMs) {
                        // The timestamp is set before building, so a failure while formatting or
                        // building still counts as a posted update, and the next attempt waits a
                        // full interval.
                        lastNotificationTime = System.currentTimeMillis()

                        val notification =
                            buildConnectedNotification(notificationSettings, vpnNotificationStatus)
                        if (notification != null) {
                                // This notification and the transient state notifications both
                                // take their id from connectionStateNotificationSettings.
                                // cancelNotification removes by that same id.
                                evrovioNotificationsManager.showNotification(
                                    context = context,
                                    notification = notification.first,
                                    notificationId = notification.second
                                )
                        }
                    }
                }

            } catch (error: Throwable) {
                Logger.error("${PluginTag.tag} handleOnVpnNotificationUpdate", "failed", error)
            }
        }
    }

    /**
     * Maps a new VPN state onto the connection-state notification. CONNECTING, DISCONNECTING and
     * PAUSED post a status message; IDLE, ERROR and UNKNOWN cancel it; any other state leaves it
     * as it is.
     */
    @SuppressLint("MissingPermission")
    private suspend fun handleOnVpnStateChanged(eventModelJson: String) {
        mutex.withLock {
            try {
                val eventModel =
                    moshi.adapter(EventContainerModel::class.java).fromJson(eventModelJson)
                        ?: return

                val convertedEvent: EVT_STATE_CHANGED = eventModel.event as EVT_STATE_CHANGED
                val notificationSettings =
                    featuresSettingsService.vpnSettings.connectionStateNotificationSettings
                if (notificationSettings == null) {
                    Logger.debug(
                        "${PluginTag.tag} handleOnVpnStateChanged",
                        "failed - notification settings for connection state not available"
                    )
                    return
                }

                // The two lists share no state, so each state enters at most one branch.
                when (convertedEvent.newState) {
                    in listOf(
                        VpnState.CONNECTING,
                        VpnState.DISCONNECTING,
                        VpnState.PAUSED
                    ) -> {
                        // buildStateNotification returns null for states without a message. The
                        // return then leaves the handler, and the lock is still released.
                        val notification =
                            buildStateNotification(notificationSettings, convertedEvent.newState)
                                ?: return

                            evrovioNotificationsManager.showNotification(
                                context,
                                notification.first,
                                notification.second
                            )
                    }

                    in listOf(VpnState.IDLE, VpnState.ERROR, VpnState.UNKNOWN) -> {
                        // Cancels only if the notification is currently active.
                        cancelNotification(notificationSettings)
                    }

                    else -> {}
                }
            } catch (error: Throwable) {
                Logger.error("${PluginTag.tag} handleOnVpnStateChanged", "failed", error)
            }
        }
    }

    /**
     * Picks and saves the options for an auto-connect. If both active and draft exist, the result
     * takes active's selectedLocation and every other field from the draft. Only active keeps
     * active. Only draft uses the draft. Neither uses defaultConnectionOptions, or a
     * default-constructed OPConnectionOptions if that is null too. Whenever a draft existed, the
     * stored draft is cleared and OPDraftMergedInNativeEvent is emitted.
     */
    private fun resolveActiveConnectionOptions(eventEmitter: (EventContainerModel, Boolean) -> Unit): OPConnectionOptions {
        // Starts as the default so the last fallback can reuse it. Every branch below reassigns
        // it.
        var activeConnectionOptions = featuresSettingsService.vpnSettings.defaultConnectionOptions
        val draftConnectionOptions = featuresSettingsService.vpnSettings.draftConnectionOptions
        val existingActiveConnectionOptions = featuresSettingsService.vpnSettings.activeConnectionOptions
        var eventToSend: OPDraftMergedInNativeEvent? = null

        Logger.info(
            "${PluginTag.tag} resolveAndSaveActiveConnectionOptionsAtVpnConnectionAttempt",
            "existing activeConnectionOptions: $existingActiveConnectionOptions"
        )
        Logger.info(
            "${PluginTag.tag} resolveAndSaveActiveConnectionOptionsAtVpnConnectionAttempt",
            "existing draftConnectionOptions: $draftConnectionOptions"
        )
        Logger.info(
            "${PluginTag.tag} resolveAndSaveActiveConnectionOptionsAtVpnConnectionAttempt",
            "existing defaultConnectionOptions: $activeConnectionOptions"
        )

        if (existingActiveConnectionOptions != null) {
            if (draftConnectionOptions !== null) {
                Logger.info(
                    "${PluginTag.tag} resolveAndSaveActiveConnectionOptionsAtVpnConnectionAttempt",
                    "Draft merged into Active connection options"
                )

                // Location comes from the active options and all other fields from the draft. A
                // constructor parameter not passed here takes its default value, so a new
                // OPConnectionOptions field must be added here to be merged.
                val mergedConnectionOptions = OPConnectionOptions(
                    selectedLocation = existingActiveConnectionOptions.selectedLocation,
                    selectedProtocol = draftConnectionOptions.selectedProtocol,
                    killSwitch = draftConnectionOptions.killSwitch,
                    splitTunnelingWebsites = draftConnectionOptions.splitTunnelingWebsites,
                    splitTunnelingApps = draftConnectionOptions.splitTunnelingApps,
                    adBlocker = draftConnectionOptions.adBlocker,
                    antiTracker = draftConnectionOptions.antiTracker,
                    whitelistedAdsDomains = draftConnectionOptions.whitelistedAdsDomains,
                    whitelistedTrackersDomains = draftConnectionOptions.whitelistedTrackersDomains,
                    essentialServices = draftConnectionOptions.essentialServices,
                    localNetwork = draftConnectionOptions.localNetwork,
                    security = draftConnectionOptions.security
                )

                activeConnectionOptions = mergedConnectionOptions
                // A non-null eventToSend is the flag read below to clear the stored draft and
                // notify the app.
                eventToSend = OPDraftMergedInNativeEvent()
            } else {
                Logger.info(
                    "${PluginTag.tag} resolveAndSaveActiveConnectionOptionsAtVpnConnectionAttempt",
                    "Using current Active connection options"
                )
                activeConnectionOptions = existingActiveConnectionOptions
            }
        } else {
            if (draftConnectionOptions !== null) {
                Logger.info(
                    "${PluginTag.tag} resolveAndSaveActiveConnectionOptionsAtVpnConnectionAttempt",
                    "Using current Draft connection options"
                )
                activeConnectionOptions = draftConnectionOptions
                eventToSend = OPDraftMergedInNativeEvent()
            } else {
                Logger.info(
                    "${PluginTag.tag} resolveAndSaveActiveConnectionOptionsAtVpnConnectionAttempt",
                    "Using Default connection options"
                )
                // The elvis covers a null defaultConnectionOptions with a default-constructed
                // instance, so the function never returns null.
                activeConnectionOptions = activeConnectionOptions ?: OPConnectionOptions()
            }
        }
        // The repository copy always drops the draft, even in branches where there was none, so a
        // later attempt cannot merge the same draft twice.
        featuresSettingsService.setVpnSettings(
            featuresSettingsService.vpnSettings.copy(
                draftConnectionOptions = null,
                activeConnectionOptions = activeConnectionOptions
            )
        )

        // Serializes a VpnFeatureSettings that sets only activeConnectionOptions; its other fields
        // keep their constructor defaults.
        val mergedActiveConnectionOptionsJson =
            moshi.adapter(VpnFeatureSettings::class.java).toJson(
                VpnFeatureSettings(
                    activeConnectionOptions = activeConnectionOptions
                )
            )
        // The store gets the JSON string, while the repository got the object above, so both hold
        // the same active options after this line.
        settingsStoreManager.setVpnActiveConnectionOptions(mergedActiveConnectionOptionsJson)
        // Runs only when a draft was used: the store's draft is cleared and the app is told
        // through the emitter.
        if (eventToSend != null) {
            settingsStoreManager.clearVpnDraftConnectionOptions()
            Logger.info(
                "${PluginTag.tag} resolveAndSaveActiveConnectionOptionsAtVpnConnectionAttempt",
                "Merge Draft into Active event propagated to App"
            )
            // The emitted container is timestamped now and carries only the draft-merged event.
            eventEmitter(
                EventContainerModel(
                    timestamp = System.currentTimeMillis(),
                    event = eventToSend
                ), false
            )
        }

        Logger.info(
            "${PluginTag.tag} resolveAndSaveActiveConnectionOptionsAtVpnConnectionAttempt",
            "resolved ActiveConnectionOptions: $activeConnectionOptions"
        )
        return activeConnectionOptions
    }

    /**
     * Connects with the resolved options and reports the outcome in a notification built in the
     * callback. Example: on an UnsecureWifi trigger, Success posts the network-safe notification
     * and Error posts the not-safe one. With isFromBootEvent true both paths give null settings,
     * createOrUpdateVpnNotification returns null, and nothing is posted.
     */
    @SuppressLint("MissingPermission")
    private fun tryVpnForceConnecting(eventEmitter: (EventContainerModel, Boolean) -> Unit, isFromBootEvent: Boolean = false) {
        // Resolving also saves the options and may emit the draft-merged event, so these effects
        // happen even if the connect later fails.
        val existingActiveConnectionOptions = resolveActiveConnectionOptions(eventEmitter)
        // The stored model is converted by copyAsConnectionOptions into the form passed to
        // vpnService.connect.
        val connectionOptions = OPConnectionOptions.copyAsConnectionOptions(existingActiveConnectionOptions)
        Logger.info(
            "${PluginTag.tag} tryVpnForceConnecting",
            "Auto WiFi protection - automatically connect with connectionOptions: $connectionOptions"
        )

        vpnService.connect(connectionOptions = connectionOptions) { response ->

            val settings: NotificationSettings? = when (response) {
                is EvroVioResponse.Success -> {
                    Logger.info(
                        "${PluginTag.tag} tryVpnForceConnecting",
                        "Auto WiFi protection - automatically connected"
                    )
                    if (isFromBootEvent) {
                        null
                    } else {
                        featuresSettingsService.vpnSettings.networkConnectionIsSafeDetectedNotificationSettings
                    }
                }

                is EvroVioResponse.Error -> {
                    Logger.debug(
                        "${PluginTag.tag} tryVpnForceConnecting",
                        "Auto WiFi protection - error connecting"
                    )
                    if (isFromBootEvent) {
                        null
                    } else {
                        featuresSettingsService.vpnSettings.networkConnectionIsNotSafeDetectedNotificationSettings
                    }
                }
            }
            // The when above has no else, so it covers both response kinds and settings is always
            // assigned. The null from boot events is handled by the helper's null check.
            val notification = createOrUpdateVpnNotification(settings, eventEmitter)
            if (notification != null) {
                    evrovioNotificationsManager.showNotification(
                        context,
                        notification.first,
                        notification.second
                    )
            }
        }
    }

    /**
     * Builds a status notification whose title is the given message and whose body is empty. The
     * tap intent carries a payload with disconnectTrigger false, wrapped in a NotificationPayload
     * keyed by settings.id. Returns the notification paired with settings.id, or null when the
     * helper cannot build one.
     */
    private fun buildNotification(
        message: String,
        actions: List<NotificationActionSettings>,
        settings: NotificationSettings
    ): Pair<Notification, Int>? {
        // False marks a tap on the notification body as not a disconnect request, unlike the
        // action built by buildConnectAction.
        val payloadModel = VpnConnectionStateNotificationPayload(disconnectTrigger = false)
        val payloadModelJson =
            moshi.adapter(VpnConnectionStateNotificationPayload::class.java).toJson(payloadModel)
        val notificationPayload = NotificationPayload(
            notificationId = settings.id,
            creationTimestamp = System.currentTimeMillis().toString(),
            jsonData = payloadModelJson
        )
        val notificationPayloadJson =
            moshi.adapter(NotificationPayload::class.java).toJson(notificationPayload)

        // settings.id is also the request code of this content intent.
        val pendingIntent =
            NotificationHelper.createPendingIntent(context, settings.id, notificationPayloadJson)
        val notification = NotificationHelper.buildNotification(
            context,
            notificationTitle = message,
            notificationMessage = null,
            notificationIconResName = settings.iconResName,
            notificationIconResDefType = settings.iconResDefType,
            channelSettings = settings.channelSettings,
            pendingIntent = pendingIntent,
            notificationActions = actions
        ) ?: return null
        return Pair(notification, settings.id)
    }

    /**
     * Builds the only notification action used here, titled from StringIds.vpnNotificationAction.
     * Its payload sets disconnectTrigger true and is wrapped in a NotificationPayload with no
     * in-app id. The pending intent uses the fixed request code 400, not settings.id. Both the
     * connected notification and the paused notification attach this action.
     */
    private fun buildConnectAction(settings: NotificationSettings): NotificationActionSettings {
        val payloadModel = VpnConnectionStateNotificationPayload(disconnectTrigger = true)
        val payloadModelJson =
            moshi.adapter(VpnConnectionStateNotificationPayload::class.java).toJson(payloadModel)
        val actionTitle = context.getString(StringIds.vpnNotificationAction)
        val moshiAdapter = moshi.adapter(NotificationPayload::class.java)
        val payloadModelJson2 = moshiAdapter.toJson(
            NotificationPayload(
                notificationId = settings.id,
                creationTimestamp = System.currentTimeMillis().toString(),
                inAppNotificationId = null,
                jsonData = payloadModelJson
            )
        )
        val intent = NotificationHelper.createPendingIntent(
            context,
            400,
            payloadModelJson2
        )

        return NotificationActionSettings(
            title = actionTitle,
            pendingIntent = intent
        )
    }

    /**
     * Shows live traffic figures with the shared action attached, using the same builder as the
     * state notifications.
     */
    private fun buildConnectedNotification(
        settings: NotificationSettings,
        connectedData: OPNotificationStatus.OPConnected
    ): Pair<Notification, Int>? {
        // The order of arguments is download speed, the first key of downloadTrafficInfo, upload
        // speed, then the first key of uploadTrafficInfo, each passed through ByteSizeFormatter.
        // An empty traffic map makes first() throw NoSuchElementException; the calling handler
        // catches and logs it, and nothing is posted.
        val message = context.getString(
            StringIds.vpnConnectedStatus,
            ByteSizeFormatter.formatSize(connectedData.speedInfo.downloadBytes, context),
            ByteSizeFormatter.formatSize(connectedData.downloadTrafficInfo.keys.first(), context),
            ByteSizeFormatter.formatSize(connectedData.speedInfo.uploadBytes, context),
            ByteSizeFormatter.formatSize(connectedData.uploadTrafficInfo.keys.first(), context),
        )
        val disconnectAction = buildConnectAction(settings)
        return buildNotification(message, listOf(disconnectAction), settings)
    }

    /**
     * Shows the in-app notification first, then builds the system notification from the settings'
     * own title and message. Because the in-app call comes first, it is emitted even when the
     * builder returns null. The same payload is serialized for the tap intent, with settings.id as
     * its request code.
     */
    private fun createOrUpdateDisconnectedNotification(
        settings: NotificationSettings?,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ): Pair<Notification, Int>? {
        if (settings == null) {
            Logger.debug(
                "${PluginTag.tag} createOrUpdateDisconnectedNotification",
                "failed - notification settings for vpn disconnected not available"
            )
            return null
        }

        val inAppPayload = NotificationPayload(
            notificationId = settings.id, creationTimestamp = System.currentTimeMillis().toString()
        )
        inAppNotificationsManager.showGenericNotification(inAppPayload, eventEmitter)

        val notificationPayloadJson = moshi.adapter(NotificationPayload::class.java).toJson(inAppPayload)
        val pendingIntent = NotificationHelper.createPendingIntent(context, settings.id, notificationPayloadJson)

        val notification = NotificationHelper.buildNotification(
            context,
            notificationTitle = settings.title,
            notificationMessage = settings.message,
            notificationIconResName = settings.iconResName,
            notificationIconResDefType = settings.iconResDefType,
            channelSettings = settings.channelSettings,
            pendingIntent = pendingIntent
        ) ?: return null

        return Pair(notification, settings.id)
    }

    /**
     * Maps a state to its message string. Any state other than PAUSED, CONNECTING and
     * DISCONNECTING gets null and no notification. Only PAUSED gets an action, the one from
     * buildConnectAction, so the connecting and disconnecting notices have no buttons.
     */
    private fun buildStateNotification(
        settings: NotificationSettings, vpnState: VpnState
    ): Pair<Notification, Int>? {
        val message = when (vpnState) {
            VpnState.PAUSED -> context.getString(StringIds.vpnPaused)
            VpnState.CONNECTING -> context.getString(StringIds.vpnConnecting)
            VpnState.DISCONNECTING -> context.getString(StringIds.vpnDisconnecting)
            else -> null
        } ?: return null

        val actions = mutableListOf<NotificationActionSettings>()
        if (vpnState == VpnState.PAUSED) {
            val connectAction = buildConnectAction(settings)
            actions.add(connectAction)
        }

        return buildNotification(message, actions, settings)
    }

    /**
     * Same steps as createOrUpdateDisconnectedNotification, used for the network safe and not-safe
     * notices. Null settings, as chosen for boot-triggered connects, log and return null before
     * any in-app notification is shown.
     */
    private fun createOrUpdateVpnNotification(
        settings: NotificationSettings?,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ): Pair<Notification, Int>? {
        if (settings == null) {
            Logger.debug(
                "${PluginTag.tag} createOrUpdateVpnNotification",
                "failed - notification settings for vpn not available"
            )
            return null
        }

        val inAppPayload = NotificationPayload(
            notificationId = settings.id, creationTimestamp = System.currentTimeMillis().toString()
        )
        inAppNotificationsManager.showGenericNotification(inAppPayload, eventEmitter)

        val notificationPayloadJson = moshi.adapter(NotificationPayload::class.java).toJson(inAppPayload)
        val pendingIntent =
            NotificationHelper.createPendingIntent(context, settings.id, notificationPayloadJson)

        val notification = NotificationHelper.buildNotification(
            context,
            notificationTitle = settings.title,
            notificationMessage = settings.message,
            notificationIconResName = settings.iconResName,
            notificationIconResDefType = settings.iconResDefType,
            channelSettings = settings.channelSettings,
            pendingIntent = pendingIntent
        ) ?: return null

        return Pair(notification, settings.id)
    }

    /**
     * Checking isNotificationActive first means an IDLE, ERROR or UNKNOWN state with nothing on
     * screen makes no cancel call.
     */
    private fun cancelNotification(settings: NotificationSettings) {
        if (evrovioNotificationsManager.isNotificationActive(settings.id)) {
            evrovioNotificationsManager.cancelNotification(settings.id)
        }
    }
}
