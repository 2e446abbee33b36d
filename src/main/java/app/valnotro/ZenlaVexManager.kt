package app.valnotro

import logging.AppLogger
import app.events.EventBridge
import policy.ConnectionPolicy
import urlcheck.UrlCheckListener
import events.Event2

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.EvroVioSettings
import com.lantavia.epaassdk.core.ZenlaVexError
import com.lantavia.epaassdk.zenlavex.AlertStatus
import com.lantavia.epaassdk.zenlavex.NotificationAlert
import com.lantavia.epaassdk.zenlavex.SCAM_ALERT
import com.lantavia.epaassdk.zenlavex.SMSAlert
import com.lantavia.epaassdk.zenlavex.SMSType
import com.lantavia.epaassdk.zenlavex.ZenlaVexCommandsDispatcher
import com.lantavia.epaassdk.zenlavex.ZenlaVexPermission
import com.lantavia.epaassdk.zenlavex.Source
import com.lantavia.epaassdk.zenlavex.URLAlert

import org.json.JSONArray
import org.json.JSONObject

/**
 * This manager class will handle different Scam Alert use cases
 */
class ZenlaVexManager {
    /**
     * Tracks whether alertListener is registered so registerAlertListener and
     * unregisterAlertListener stay idempotent and never add or remove it twice.
     */
    private var started = false
    /**
     * Same guard for the engine error handler; unregistering resets it to null only when this
     * manager set it.
     */
    private var errorHandlerRegistered = false

    companion object

    private val alertListener = object : UrlCheckListener {
        override fun onResult(event: Event2) {
            AppLogger.logger.log("SCAM_ALERT", "Scam alert event -> type: ${event.type} data: ${event.payload}")
            // Event types other than 3, 1 and 0 are logged and otherwise dropped.
            when (event.type) {
                3 -> {
                    dispatchUrlAlert(event.payload)
                }
                1 -> {
                    dispatchNotificationAlert(event.payload)
                }

                0 -> {
                    dispatchSmsAlert(event.payload)
                }
            }

        }

        override fun onFailure(event: Event2) {

        }
    }

    private val commandsListener = object : ZenlaVexCommandsDispatcher.ZenlaVexCommandsListener {
        override fun sendCommand(cmd: SCAM_ALERT<*>) {
            // A command may arrive before the engine runs, so a start is attempted first; the
            // command is dispatched even if that attempt fails.
            if (!isEngineRunning()) {
                tryStart()
            }
            dispatchCommand(cmd)
        }

        // The EvroVio setting is written for both states, after the engine has been started or
        // disabled.
        override fun setEnableState(isEnabled: Boolean) {
            if (isEnabled) {
                if (!isEngineRunning()) {
                    tryStart()
                }
            } else {
                // Stop Scam alert
                EvroVioProvider.context?.let {
                    // With no provider context, disabling is skipped but the disabled state is
                    // still applied to the settings.
                    ConnectionPolicy.disable(it)
                }
            }
            applyEnableState(isEnabled)
        }
    }

    /**
     * Helper function used for obtaining a list of strings from a JSON Array
     */
    private fun parseStringList(array: JSONArray): List<String> {
        val result = mutableListOf<String>()
        for (i in 0 until array.length()) {
            val item = array.getString(i)
            result.add(item)
        }
        return result
    }

    /**
     * Helper function used for obtaining the [AlertStatus] object
     */
    private fun parseAlertStatus(alertStatus: JSONObject): AlertStatus {
        // Missing status_code and domain_grey default to 0 and false, but status_message and
        // categories are required and throw a JSONException when absent.
        val statusCode = alertStatus.optInt("status_code")
        val statusMessageArray = alertStatus.getJSONArray("status_message")
        val statusMessage = parseStringList(statusMessageArray)

        val isDomainGrey = alertStatus.optBoolean("domain_grey")
        val categoriesArray = alertStatus.getJSONArray("categories")
        val categories = parseStringList(categoriesArray)
        val appCategory = alertStatus.optString("app_category")
        return AlertStatus(statusCode, statusMessage, isDomainGrey, categories, appCategory)
    }

    /**
     * Helper function used for obtaining a list of enum-based permissions that have
     * NOT been granted for Scam Alert
     */
    private fun getMissingPermissions(context: Context?): List<ZenlaVexPermission> {
        val missingPermissions = mutableListOf<ZenlaVexPermission>()

        // With a null context the result is an empty list, not an error.
        context?.let { c ->
            // Get regular missing permissions
            val internalMissingPermissions = ConnectionPolicy.getMissingPermissions(c)

            for (permission in ZenlaVexPermission.entries) {
                for (missingPermission in internalMissingPermissions) {
                    // Matching is by substring of the enum name, so one engine permission string
                    // can satisfy several enum entries.
                    if (missingPermission.contains(permission.toString())) {
                        // Check if permission is part of the app's manifest requested permissions
                        if (hasRequestedPermission(c, missingPermission)) {
                            missingPermissions.add(permission)
                            // Stops at the first match so each enum entry is added at most once
                            // from the regular list.
                            break // Skip the remaining missing permissions for this entry
                        }
                    }
                }
            }

            // Get special missing permissions
            ConnectionPolicy.getMissingSpecialPermissions(c).map { permission ->
                toSpecialPermission(permission)?.let {
                    missingPermissions.add(it)
                }
            }
        }

        return missingPermissions
    }

    /**
     * Helper function used to map an integer permission code to an enum-based permission
     */
    private fun toSpecialPermission(permission: Int): ZenlaVexPermission? {
        return when(permission) {
            0 -> ZenlaVexPermission.NOTIFICATION_ACCESS
            else -> null
        }
    }

    /**
     * Helper function used to determine whether a permission is part of the app's
     * requested permission from the application manifest
     * @return a boolean determining whether the provided permission is part of the app's requested permission
     * or not
     */
    private fun hasRequestedPermission(context: Context?, permissionName: String): Boolean {
        context?.let { c ->
            try {
                val requestedPermissions = c.packageManager.getPackageInfo(
                    c.packageName, PackageManager.GET_PERMISSIONS
                ).requestedPermissions
                // requestedPermissions can be null when the manifest declares none, which is
                // treated as not requested.
                return requestedPermissions?.any { it == permissionName } ?: false
            } catch (e: PackageManager.NameNotFoundException) {
                return false
            }
        }
        return false
    }

    /**
     * Helper function used for determining whether the Scam Alert engine is running or not
     * @return a boolean value determining whether or not the Scam Alert service has started
     */
    private fun isEngineRunning(): Boolean {
        return ConnectionPolicy.isRunning()
    }

    /**
     * Helper function used for parsing a particular [JSONObject] that represents a
     * [NotificationAlert] object
     */
    private fun parseNotificationAlert(details: JSONObject): NotificationAlert {
        val packageName = details.optString("packagename")
        val title = details.optString("title")
        val text = details.optString("text")
        val bigText = details.optString("bigText")
        val subText = details.optString("subText")
        val emitTime = details.optLong("emitTime")
        val flags = details.optInt("flags")

        return NotificationAlert(packageName, title, text, bigText, subText, emitTime, flags)
    }

    /**
     * Helper function used for parsing a particular [JSONObject] that represents a
     * [SMSAlert] object
     */
    private fun parseSmsAlert(details: JSONObject): SMSAlert {
        // Every field uses opt getters, so absent keys become empty strings or zero instead of
        // throwing.
        val pkg = details.optString("packagename")
        val emit = details.optLong("emitTime")

        val type = parseSmsType(details)
        val simSlot = details.optInt("sim_slot")
        return SMSAlert(pkg, emit, type, simSlot)
    }

    /**
     * Helper function used for parsing a particular [JSONObject] that represents a
     * [URLAlert] object
     */
    private fun parseUrlAlert(details: JSONObject): URLAlert {
        val url = details.optString("url")
        // The status object is required; parsing throws a JSONException if it is missing.
        val status = parseAlertStatus(details.getJSONObject("status"))
        val source = parseSource(details.optString("source"))
        val pkg = details.optString("packagename")
        val emit = details.optLong("emitTime")
        return URLAlert(url, status, source, pkg, emit)
    }

    /**
     * Helper function used for parsing the [SMSType] from a JSON object
     */
    private fun parseSmsType(details: JSONObject): SMSType {
        // Any value other than SMS_RECEIVED, including a missing key, maps to SENT.
        return if (details.optString("sms_type") == "SMS_RECEIVED") SMSType.RECEIVED else SMSType.SENT
    }

    /**
     * Helper function used for parsing the [Source] of an alert from a string
     */
    private fun parseSource(source: String): Source {
        // Unknown or empty source strings map to Source.NONE.
        return when(source) {
            "SMS_NOTIFICATION" -> Source.SOURCE_SMS_NOTIFICATION
            "NOTIFICATION" -> Source.SOURCE_NOTIFICATION
            "SMS_SENT" -> Source.SOURCE_SMS_SENT
            "SMS_RECEIVED" -> Source.SOURCE_SMS_RECEIVED
            else -> Source.NONE
        }
    }

    /**
     * Internal handler to apply the setting to the EvroVio settings
     */
    fun applyEnableState(isEnabled: Boolean) {
        EvroVioSettings.zenlaVexState = isEnabled
    }

    /**
     * Internal handler to stop all components
     */
    fun stopAll() {
        // Both steps are guarded by their flags, so calling this when nothing is registered does
        // nothing.
        unregisterAlertListener()
        unregisterErrorHandler()
    }

    fun unregisterAlertListener() {
        if (started) {
            started = false
            ConnectionPolicy.removeAlertListener(alertListener)
        }
    }

    fun unregisterErrorHandler() {
        if (errorHandlerRegistered) {
            errorHandlerRegistered = false
            ConnectionPolicy.setErrorHandler(null)
        }
    }

    /**
     * Try to start scam alert engine
     */
    fun tryStart(): Boolean {
        val context = EvroVioProvider.context
        val zenlaVexConfig = EvroVioProvider.config?.zenlaVex
        // Without a context or scam alert config nothing is registered and false is returned.
        if (context == null || zenlaVexConfig == null) {
            return false
        }
        // The error handler is registered before the engine start so failures during notification
        // building are reported.
        registerErrorHandler()

        // Already running, or the engine notification could be built for the current SDK level
        return ConnectionPolicy.isRunning() || if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ConnectionPolicy.buildNotification(
                context,
                zenlaVexConfig.notification,
                zenlaVexConfig.notifId,
                false
            ) != null
        } else {
            ConnectionPolicy.buildLegacyNotification(context, false) != null
        }
    }

    fun registerCommands() {
        // Register on events listener
        ZenlaVexCommandsDispatcher.registerCommandsListener(commandsListener)
    }

    fun startAll() {
        registerAlertListener()
        registerErrorHandler()
    }

    fun registerAlertListener() {
        if (!started) {
            started = true
            ConnectionPolicy.addAlertListener(alertListener)
        }
    }

    fun registerErrorHandler() {
        if (!errorHandlerRegistered) {
            errorHandlerRegistered = true
            ConnectionPolicy.setErrorHandler {
                AppLogger.logger.log("SCAM_ALERT", "Scam alert Exception:" + it.message)
                EvroVioProvider.config?.crashReporter?.report(it)
            }
        }
    }

    /**
     * Handle logic for [SCAM_ALERT.CMD_GET_MISSING_PERMISSIONS]
     */
    fun handleGetMissingPermissions(cmd: SCAM_ALERT.CMD_GET_MISSING_PERMISSIONS) {
        EvroVioProvider.context?.let { c ->
            if (isEngineRunning()) {
                // Permissions are reported only while the engine runs; otherwise a NotStarted
                // feature error is returned.
                cmd.callback(EvroVioResponse.Success(getMissingPermissions(c)).also {
                    cmd.log(it)
                })
            } else {
                cmd.callback(EvroVioResponse.Error(EvroVioResponseError.Feature(ZenlaVexError.NotStarted)).also {
                    cmd.log(it)
                })
            }
        } ?: run {
            cmd.callback(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context).also {
                cmd.log(it)
            })
        }
    }

    /**
     * Handle logic for [SCAM_ALERT.CMD_IS_FEATURE_ON]
     */
    fun handleIsFeatureOn(cmd: SCAM_ALERT.CMD_IS_FEATURE_ON) {
        // With no context the callback is never invoked.
        EvroVioProvider.context?.let { c ->
            cmd.callback(EvroVioResponse.Success(ZenlaVexSettings.getInstance(c).isFeatureOn()).also {
                cmd.log(it)
            })
        }
    }

    /**
     * Helper function for dispatching event callbacks for [NotificationAlert]
     */
    fun dispatchNotificationAlert(details: JSONObject?) {
        details?.let {
            EventBridge.dispatchEvent(SCAM_ALERT.EVT_ON_NOTIFICATION_ALERT(parseNotificationAlert(it)))
        }
    }

    /**
     * Helper function for dispatching event callbacks for [SMSAlert]
     */
    fun dispatchSmsAlert(details: JSONObject?) {
        details?.let {
            EventBridge.dispatchEvent(SCAM_ALERT.EVT_ON_SMS_ALERT(parseSmsAlert(it)))
        }
    }

    /**
     * Helper function for dispatching event callbacks for [URLAlert]
     */
    fun dispatchUrlAlert(details: JSONObject?) {
        details?.let {
            EventBridge.dispatchEvent(SCAM_ALERT.EVT_ON_URL_ALERT(parseUrlAlert(it)))
        }
    }

    fun dispatchCommand(cmd: SCAM_ALERT<*>) {
        // Command types not listed here are ignored without a callback.
        when (cmd) {
            is SCAM_ALERT.CMD_GET_MISSING_PERMISSIONS -> {
                handleGetMissingPermissions(cmd)
            }
            is SCAM_ALERT.CMD_STOP -> {
                handleStop(cmd)
            }
            is SCAM_ALERT.CMD_START -> {
                handleStart(cmd)
            }
            is SCAM_ALERT.CMD_IS_FEATURE_ON -> {
                handleIsFeatureOn(cmd)
            }
        }
    }

    /**
     * Handle logic for [SCAM_ALERT.CMD_START]
     */
    fun handleStart(cmd: SCAM_ALERT.CMD_START) {
        val context = EvroVioProvider.context
        context?.let { c ->
            if (!isEngineRunning()) {
                // A false result here is reported as AlreadyInitialized, although the engine was
                // not running.
                if (tryStart()) {
                    cmd.callback(EvroVioResponse.Success(Unit).also {
                        cmd.log(it)
                    })
                    // Start after engine is available
                    startAll()
                } else {
                    // On this error branch the feature flag is still set to true below.
                    cmd.callback(EvroVioResponse.Error(EvroVioResponseError.Feature(ZenlaVexError.AlreadyInitialized)).also {
                        cmd.log(it)
                    })
                }
            } else {
                // Native service is already started
                ConnectionPolicy.start(c)
                cmd.callback(EvroVioResponse.Success(Unit).also {
                    cmd.log(it)
                })
                // Start after engine is available
                startAll()
            }

            // Persisted on every path that has a context, whether or not the start succeeded.
            ZenlaVexSettings.getInstance(c).setFeatureOn(true)
        } ?: run {
            cmd.callback(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context).also {
                cmd.log(it)
            })
        }
    }

    /**
     * Handle logic for [SCAM_ALERT.CMD_STOP]
     */
    fun handleStop(cmd: SCAM_ALERT.CMD_STOP) {
        val block = {
            cmd.callback(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context).also {
                cmd.log(it)
            })
        }
        EvroVioProvider.context?.let { c ->
            if (ConnectionPolicy.isRunning()) {
                stopAll()
                ConnectionPolicy.disable(c)
            }
            ZenlaVexSettings.getInstance(c).setFeatureOn(false)
            cmd.callback(EvroVioResponse.Success(Unit).also {
                cmd.log(it)
            })
        } ?: block()
    }
}
