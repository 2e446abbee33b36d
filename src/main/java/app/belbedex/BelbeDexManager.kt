/*
 * Exposes the chat protection feature as EvroVioResponse-returning calls over two engines,
 * LambadaControl and ConnectionPolicy. setEnabled persists the flag, then either initializes both
 * engines with notifications or restarts them, and in both cases installs the error callbacks and
 * the shared ChatAlertListener. disable switches ConnectionPolicy off and removes those callbacks
 * and the listener. Most public calls return a Context error when EvroVioProvider.context is null.
 * ChatAlertListener turns ConnectionPolicy failure events into EventBridge events, parsing URL
 * alert payloads into URLAlert.
 */
package app.belbedex

import android.content.Context
import android.os.Build
import com.bd.android.shared.accessibility.BdAccessibilityService
import com.lantavia.epaassdk.pelridor.MandatoryPermissions
import com.lantavia.epaassdk.belbedex.AlertStatus
import com.lantavia.epaassdk.belbedex.CHAT_PROTECTION
import com.lantavia.epaassdk.belbedex.Source
import com.lantavia.epaassdk.belbedex.URLAlert
import com.lantavia.epaassdk.core.BelbeDexError
import com.lantavia.epaassdk.core.EvroVioConfig
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import app.events.EventBridge
import app.lambada.control.LambadaControl
import logging.AppLogger
import org.json.JSONArray
import org.json.JSONObject
import policy.ConnectionPolicy
import urlcheck.UrlCheckListener
import events.Event2 as Event

internal object BelbeDexManager {

    private const val TAG = "CHAT_PROTECTION"
    private const val KEY_SOURCE = "source"
    private const val KEY_URL = "url"
    private const val KEY_STATUS = "status"
    private const val KEY_PACKAGE_NAME = "packagename"
    private const val KEY_EMIT_TIME = "emitTime"

    private const val KEY_STATUS_CODE = "status_code"
    private const val KEY_STATUS_MESSAGE = "status_message"
    private const val KEY_DOMAIN_GREY = "domain_grey"
    private const val KEY_CATEGORIES = "categories"
    private const val KEY_APP_CATEGORY = "app_category"

    /**
     * A single instance, so the same object added in registerListener is the one removed in
     * unregisterListener.
     */
    private val listener = ChatAlertListener()

    /**
     * On API 26 and above the engine starts in the foreground with the configured notification and
     * id; below that it is initialized plainly. A non-null result counts as success.
     */
    private fun hasPrimaryNotification(context: Context, config: EvroVioConfig.BelbeDex): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LambadaControl.initializeForeground(
                context,
                config.notification,
                config.notificationId,
                false
            ) != null
        } else {
            LambadaControl.initialize(context, false) != null
        }
    }

    /**
     * Same pattern as hasPrimaryNotification, but for ConnectionPolicy and with the trailing flag
     * set to true.
     */
    private fun hasSecondaryNotification(
        context: Context,
        config: EvroVioConfig.BelbeDex
    ): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ConnectionPolicy.initializeForeground(
                context,
                config.notification,
                config.notificationId,
                true
            ) != null
        } else {
            ConnectionPolicy.initialize(context, true) != null
        }
    }

    private fun registerListener() {
        ConnectionPolicy.addListener(listener)
    }

    private fun unregisterListener() {
        ConnectionPolicy.removeListener(listener)
    }

    /**
     * Routes ConnectionPolicy errors to reportZenlaVexError and LambadaControl errors to
     * reportDomainAlertError; clearCallbacks undoes both by passing null.
     */
    private fun registerCallbacks() {
        ConnectionPolicy.setErrorHandler { BelbeDexManager.reportZenlaVexError(it) }
        LambadaControl.registerListener { BelbeDexManager.reportDomainAlertError(it) }
    }

    private fun clearCallbacks() {
        ConnectionPolicy.setErrorHandler(null)
        LambadaControl.registerListener(  null)
    }

    // region Lifecycle interface
    fun setEnabled(state: Boolean): EvroVioResponse<Unit, BelbeDexError> {
        // Checks run in order: application context, accessibility service, then feature config;
        // each failure returns before anything is persisted. The accessibility check also applies
        // when state is false, so disabling without it returns MissingAccessibilityPermission.
        val context = EvroVioProvider.context?.applicationContext
            ?: return EvroVioResponse.Error(
                EvroVioResponseError.InvalidConfiguration.Context
            )

        if (BdAccessibilityService.isServiceEnabled(context).not()) {
            return EvroVioResponse.Error(
                error = EvroVioResponseError.Feature(
                    error = BelbeDexError.MissingAccessibilityPermission
                )
            )
        }

        val config = EvroVioProvider.config?.belbeDex
            ?: return EvroVioResponse.Error(
                EvroVioResponseError.InvalidConfiguration.FeatureConfiguration(
                    featureName = "chat_protection",
                    reason = "Missing configuration"
                )
            )

        // The flag is written before the engines are touched, so it stays true even if
        // initialization below fails.
        BelbeDexSettings.getInstance(context).isFeatureOn = state
        if (!state) return disable()

        // The first-time path runs only when neither engine is initialized; if either one already
        // is, the else branch restarts services instead.
        return if (LambadaControl.isInitialized().not() &&
            ConnectionPolicy.isInitialized().not()
        ) {
            // The && short-circuits: if the primary setup returns null the secondary is not
            // attempted, and callbacks and listener stay unregistered.
            if (hasPrimaryNotification(context, config) &&
                hasSecondaryNotification(context, config)
            ) {
                registerCallbacks()
                registerListener()
                EvroVioResponse.Success(Unit)
            } else {
                EvroVioResponse.Error(
                    EvroVioResponseError.Feature(
                        error = BelbeDexError.AlreadyInitialized
                    )
                )
            }
        } else {
            // Restart path: starts LambadaControl services, sets up and enables ConnectionPolicy,
            // then registers callbacks and listener again.
            LambadaControl.startServices(context)
            ConnectionPolicy.setup(context)
            ConnectionPolicy.setEnabled(context, true)
            registerCallbacks()
            registerListener()
            EvroVioResponse.Success(Unit)
        }
    }

    fun isSupported(): EvroVioResponse<Boolean, BelbeDexError> {
        return EvroVioResponse.Success(true)
    }

    /**
     * True only when LambadaControl is initialized and ConnectionPolicy reports enabled; false
     * without a context.
     */
    fun isEnabled(): Boolean =
        EvroVioProvider.context?.let {
            LambadaControl.isInitialized() && ConnectionPolicy.isEnabled(it)
        } ?: false

    /**
     * Not the negation of isEnabled: with one engine active and the other not, both isEnabled and
     * isDisabled return false, as they do without a context.
     */
    fun isDisabled(): Boolean =
        EvroVioProvider.context?.let {
            LambadaControl.isInitialized().not() && ConnectionPolicy.isEnabled(it).not()
        } ?: false

    fun disable(): EvroVioResponse<Unit, BelbeDexError> {
        val context = EvroVioProvider.context
            ?: return EvroVioResponse.Error(
                EvroVioResponseError.InvalidConfiguration.Context
            )

        // Only ConnectionPolicy is switched off; LambadaControl just has its listener cleared in
        // clearCallbacks.
        ConnectionPolicy.setEnabled(context, false)
        clearCallbacks()
        unregisterListener()

        // Persisted last, so a missing context leaves the stored flag unchanged.
        BelbeDexSettings.getInstance(context).isFeatureOn = false
        return EvroVioResponse.Success(Unit)
    }
    // endregion

    // region Scam Alert
    fun scanUrl(url: String): EvroVioResponse<Unit, BelbeDexError> {
        // Only the empty string is rejected, before the context is checked; a whitespace-only URL
        // passes.
        if (url.isEmpty()) {
            return EvroVioResponse.Error(
                error = EvroVioResponseError.Feature(
                    error = BelbeDexError.EmptyUrl
                )
            )
        }
        // Success only means the URL was handed to ConnectionPolicy; it carries no verdict.
        EvroVioProvider.context?.let {
            ConnectionPolicy.checkUrl(it, url)
        } ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context)
        return EvroVioResponse.Success(Unit)
    }

    fun allowUrl(url: String): EvroVioResponse<Unit, BelbeDexError> {
        if (url.isEmpty()) {
            return EvroVioResponse.Error(
                error = EvroVioResponseError.Feature(
                    error = BelbeDexError.EmptyUrl
                )
            )
        }
        // Same flow as scanUrl, passing the URL to ConnectionPolicy.allowUrl.
        EvroVioProvider.context?.let {
            ConnectionPolicy.allowUrl(it, url)
        } ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context)
        return EvroVioResponse.Success(Unit)
    }
    // endregion

    // region Scam Alert internal helpers
    private fun parseUrlAlert(alertJson: JSONObject): URLAlert {
        // A missing key yields "", which valueOf rejects, so both an absent source and an unknown
        // name such as "FOO" map to Source.NONE.
        val source = try {
            val name = alertJson.optString(KEY_SOURCE, "")
            Source.valueOf(name)
        } catch (e: IllegalArgumentException) {
            Source.NONE
        }
        // The remaining fields use strict getters, which throw JSONException when a key is missing
        // or mistyped; nothing here catches it, so it propagates out of onFailure.
        val url = alertJson.getString(KEY_URL)
        val alertStatusJson = alertJson.getJSONObject(KEY_STATUS)
        val status = parseAlertStatus(alertStatusJson)
        val packageName = alertJson.getString(KEY_PACKAGE_NAME)
        val emitTime = alertJson.getLong(KEY_EMIT_TIME)

        return URLAlert(
            url = url,
            status = status,
            source = source,
            packageName = packageName,
            emitTime = emitTime
        )
    }

    /**
     * Every field is required except app_category, which optString turns into an empty string when
     * absent.
     */
    private fun parseAlertStatus(statusJson: JSONObject): AlertStatus {
        return AlertStatus(
            statusCode = statusJson.getInt(KEY_STATUS_CODE),
            statusMessage = toStringList(statusJson.getJSONArray(KEY_STATUS_MESSAGE)),
            domainGrey = statusJson.getBoolean(KEY_DOMAIN_GREY),
            categories = toStringList(statusJson.getJSONArray(KEY_CATEGORIES)),
            appCategory = statusJson.optString(KEY_APP_CATEGORY)
        )
    }

    /**
     * Copies in index order; an empty array gives an empty list.
     */
    private fun toStringList(jsonArray: JSONArray): List<String> {
        val result = mutableListOf<String>()
        for (i in 0 until jsonArray.length()) {
            result.add(jsonArray.getString(i))
        }
        return result
    }

    /**
     * Same handling as reportZenlaVexError: stack trace, warning log, then the crash reporter if
     * one is configured.
     */
    private fun reportDomainAlertError(e: Exception) {
        e.printStackTrace()
        AppLogger.warning(TAG, "Exception received from ZenlaVex: ${e.localizedMessage}")
        EvroVioProvider.config?.crashReporter?.report(e)
    }

    /**
     * Installed as ConnectionPolicy's error handler by registerCallbacks.
     */
    private fun reportZenlaVexError(e: Exception) {
        e.printStackTrace()
        AppLogger.warning(TAG, "Exception received from ZenlaVex: ${e.localizedMessage}")
        EvroVioProvider.config?.crashReporter?.report(e)
    }
    // endregion

    // region Misc
    fun getMandatoryPermissions(): EvroVioResponse<List<MandatoryPermissions>, BelbeDexError> {
        // ACCESSIBILITY is the only entry this can add, so a Success with an empty list means
        // nothing is missing.
        EvroVioProvider.context?.let {
            val list = mutableListOf<MandatoryPermissions>()
            if (!BdAccessibilityService.isServiceEnabled(it)) {
                list.add(MandatoryPermissions.ACCESSIBILITY)
            }
            return EvroVioResponse.Success(list)
        } ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context)
    }

    fun getProtectedApps(): EvroVioResponse<List<String>, BelbeDexError> {
        EvroVioProvider.context?.let {
            return EvroVioResponse.Success(ConnectionPolicy.getProtectedApps(it))
        } ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context)
    }

    /**
     * Without a context this silently does nothing and reports no error.
     */
    fun clearData() {
        EvroVioProvider.context?.let {
            ConnectionPolicy.clear(it)
        }
    }
    // endregion

    private class ChatAlertListener : UrlCheckListener {
        override fun onResult(alert: Event) {

        }

        /**
         * Logs every event, then dispatches by type: 2 sends EVT_SOCIAL_APP_PROTECTED, 3 parses
         * the payload into a URLAlert for EVT_CHAT_ALERT; any other type is only logged.
         */
        override fun onFailure(alert: Event) {
            AppLogger.info(TAG, "Chat Protection event -> type: ${alert.type} data: ${alert.payload}")
            when (alert.type) {
                2 -> {
                    EventBridge.dispatchEvent(CHAT_PROTECTION.EVT_SOCIAL_APP_PROTECTED())
                }
                3 -> {
                    EventBridge.dispatchEvent(CHAT_PROTECTION.EVT_CHAT_ALERT(parseUrlAlert(alert.payload)))
                }
            }
        }
    }
}
