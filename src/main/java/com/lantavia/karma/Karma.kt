package com.lantavia.karma

import android.content.Context
import app.circuitbreaker.CircuitBreakerEvent
import com.lantavia.karma.cache.EventsDB
import com.lantavia.karma.http.ApiClient
import com.lantavia.karma.http.ServiceApi
import com.lantavia.karma.http.request.CommonFields
import com.lantavia.karma.keepalive.ProductKeepAliveEvent
import com.lantavia.karma.keepalive.ProductKeepAliveHandler
import com.lantavia.karma.managers.EventsCachingManager
import com.lantavia.karma.managers.SettingsManager
import app.devicestatus.DeviceMergeEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.xmlpull.v1.XmlPullParserException
import crash.CrashReporter
import app.storage.BdUtils
import app.storage.NetworkUtils
import java.io.IOException

/**
 * The KARMA SDK is a platform that receives, transports and delivers in-app generated events.
 *
 * Configuration is achieved by either specifying the xml resource with the sensor name, display name, and other
 * optional parameters with [Karma.init] (xml id) OR by passing a [KarmaConfig] object to [Karma.init].
 *
 * If no valid sensor name is configured, initialisation throws a [RuntimeException].
 *
 * Sample:
 * ```
 * Karma.init(this, new KarmaConfig(
 *     "mobile",
 *     "Mobile SDK"
 * ));
 * ```
 *
 * After initialising, you can validate if everything works by calling [trackEvent].
 */
@Suppress("Unused")
class Karma {

    /**
     * Resolved when the instance is created, so EventsRepo must be initialised (via Karma.init)
     * before constructing Karma.
     */
    private var repo = EventsRepo.getInstance()

    init {
        // Only the most recently created instance stays registered, so bus events are tracked
        // once.
        synchronized(Karma::class.java) {
            registeredInstance?.let { EventBus.getDefault().unregister(it) }
            registeredInstance = this
            EventBus.getDefault().register(this)
        }
    }

    companion object {

        lateinit var BD_PRODUCT_VERSION: String

        private var registeredInstance: Karma? = null

        const val FIELD_UNDEFINED = "undefined"

        val DEFAULT_KARMA_CONFIG_XML = R.xml.default_config

        @JvmStatic
        var firebaseReporter: CrashReporter
            get() = Configuration.firebaseReporter ?: NetworkUtils.getCrashReporter()
            set(newValue) {
                Configuration.firebaseReporter = newValue
            }

        /**
         * Method for initialising the KARMA SDK from an xml resource. The configuration must have the sensor name set.
         *
         * @param context The Android Context.
         * @param xmlId The xml id of the resource that has the configuration for the SDK.
         * @param isStaging Whether the staging flag is set on the common fields of the events.
         *
         * @throws RuntimeException if the sensor name is undefined.
         */
        @JvmStatic
        @JvmOverloads
        @Throws(IOException::class, XmlPullParserException::class)
        fun init(context: Context, xmlId: Int, isStaging: Boolean = false) {
            init(context, xmlId, null, isStaging)
        }

        /**
         * Method for initialising the KARMA SDK. It requires the KarmaConfig object to have the sensor name set.
         *
         * @param context The Android Context.
         * @param karmaConfig The configuration for the SDK.
         * @param isStaging Whether the staging flag is set on the common fields of the events.
         *
         * @throws RuntimeException if the sensor name is undefined.
         */
        @JvmStatic
        @JvmOverloads
        @Throws(IOException::class, XmlPullParserException::class)
        fun init(context: Context, karmaConfig: KarmaConfig, isStaging: Boolean = false) {
            init(context, 0, karmaConfig, isStaging)
        }

        @Throws(IOException::class, XmlPullParserException::class)
        private fun init(context: Context, xmlId: Int, karmaConfig: KarmaConfig?, isStaging: Boolean = false) {
            // Must be set before any event is built, since addBdProductVersion reads this lateinit
            // property and would throw if init had not run.
            BD_PRODUCT_VERSION = BdUtils.getRunningAppVersionName(context)
            EventsDB.init(context)
            EventsRepo.init(
                    EventsDB.getInstance().eventsDao(),
                    ApiClient().getClient().create(ServiceApi::class.java),
                    context
            )
            EventsCachingManager.init(context)
            SettingsManager.init(context)

            // The bundled defaults are always loaded first, so a custom xml or KarmaConfig only
            // overrides the values it sets and every other field keeps its default.
            Configuration.getInstance(context).load(DEFAULT_KARMA_CONFIG_XML)
            if (karmaConfig == null) {
                // Skipping the default id avoids loading the same resource twice; the KarmaConfig
                // overload passes 0, which never reaches this branch because karmaConfig is
                // non-null there.
                if (xmlId != DEFAULT_KARMA_CONFIG_XML) {
                    Configuration.getInstance(context).load(xmlId)
                }
            } else {
                Configuration.getInstance(context).load(karmaConfig)
            }
            // Checked after all loading, so the sensor name may come from either source; the
            // storage, repo and settings managers above are already initialised when this throws.
            if (Configuration.sensorName == FIELD_UNDEFINED) {
                throw RuntimeException("KARMA SDK not initialized. Please provide a valid sensor_name")
            }
            // Set before CommonFields.init so the staging flag is in place when the common fields
            // are built.
            CommonFields.IS_STAGING = isStaging
            CommonFields.init(
                    context,
                    Configuration.sensorName,
                    if (Configuration.bdDisplayName == FIELD_UNDEFINED) null else Configuration.bdDisplayName
            )
            if (Configuration.productKeepAlive) {
                ProductKeepAliveHandler.start(context)
            }
        }

        @JvmStatic
        fun dispose() {
            // Stored events are dropped before the repo is disposed, so events still queued are
            // not sent after dispose.
            EventsDB.getInstance().eventsDao().dropEvents()
            EventsRepo.dispose()
            CommonFields.dispose()
            ProductKeepAliveHandler.stop()
        }
    }

    fun setKarmaAnalyticsCollectionEnabled(state: Boolean) {
        SettingsManager.setKarmaReportsStatus(state)
    }

    fun isKarmaReportsEnabled(): Boolean {
        return SettingsManager.getKarmaReportsStatus()
    }

    fun flush() {
        if (isKarmaReportsEnabled()) {
            // The check runs on the caller's thread; sending happens later on the shared IO
            // executor.
            repo.ioThread {
                sendEvents()
            }
        }
    }

    /**
     * Method for saving an event. By default, it will save the event if [isKarmaReportsEnabled]
     * returns true. By setting [sendEvenIfAurOff] to true, this behaviour can be changed.
     *
     * @param eventName The schema of the event
     * @param extra The payload of the event
     * @param sendEvenIfAurOff If the event should be saved even if Analytics are Off
     */
    fun trackEvent(eventName: String, extra: Map<String, Any>?, sendEvenIfAurOff: Boolean = false) {
        // The reports setting is read when the call is made, not when the queued block runs.
        if (sendEvenIfAurOff || isKarmaReportsEnabled()) {
            repo.ioThread {
                saveEvent(eventName, addBdProductVersion(extra))
            }
        }
    }

    /**
     * Method for sending an event right away. By default, it will send the event if [isKarmaReportsEnabled]
     * returns true. By setting [sendEvenIfAurOff] to true, this behaviour can be changed.
     *
     * @param eventName The schema of the event
     * @param extra The payload of the event
     * @param sendEvenIfAurOff If the event should be sent even if Analytics are Off
     */
    fun trackEventNow(eventName: String, extra: Map<String, Any>?, sendEvenIfAurOff: Boolean = false) {
        if (sendEvenIfAurOff || isKarmaReportsEnabled()) {
            repo.ioThread {
                sendEvent(eventName, addBdProductVersion(extra))
            }
        }
    }

    /**
     * Method for saving an event for a settings change. By default, it will save the event if
     * [isKarmaReportsEnabled] returns true. An event that is already stored is not added again.
     *
     * @param feature The name of the feature for which a setting changed
     * @param settingName The name of the setting that changed value
     * @param settingNewValue The value after the setting changed
     * @param settingOldValue The value before the setting changed
     * @param sendEvenIfAurOff If the event should be saved even if Analytics are Off
     */
    fun trackSettingsChanged(
            feature: String,
            settingName: String,
            settingNewValue: String,
            reason: String? = null,
            settingOldValue: String? = null,
            source: String? = null,
            sendEvenIfAurOff: Boolean = false
    ) {
        if (sendEvenIfAurOff || isKarmaReportsEnabled()) {
            repo.ioThread {
                val newSettingsChangedEvent = getNewSettingsChangedEvent(
                        feature, settingName, settingNewValue, reason, settingOldValue, source
                )
                // A null result means an identical settings event is already stored, so nothing is
                // saved.
                if (newSettingsChangedEvent != null) {
                    saveEvent(newSettingsChangedEvent)
                } else {
                    BdUtils.logInfo("ECManager", "Event is already added to db")
                }
            }
        }
    }

    private fun addBdProductVersion(extra: Map<String, Any>?): Map<String, Any> {

        // The caller's map is copied, never modified; a null map becomes a map holding only the
        // version.
        val extraUpdated: MutableMap<String, Any> = extra?.toMutableMap() ?: mutableMapOf()
        // This key always overwrites any value the caller put under the same name.
        extraUpdated["bd_product_version"] = BD_PRODUCT_VERSION

        return extraUpdated
    }

    @Subscribe
    fun onKeepAliveEvent(event: ProductKeepAliveEvent) {
        // Sent at once rather than stored, and without the override flag, so it is dropped when
        // reports are off.
        trackEventNow("bd_product_keep_alive", event.extraKarma)
        BdUtils.logInfo("ECManager", "bd_product_keep_alive " + event.extraKarma)
    }

    @Subscribe
    fun onDeviceMergeEvent(event: DeviceMergeEvent) {
        val extra = mutableMapOf<String, Any>()
        extra["action"] = "request_from_endpoint"
        extra["status"] = event.status
        extra["http_error"] = event.httpCode
        // Only the log depends on this check; trackEvent repeats it before saving.
        if (isKarmaReportsEnabled()) {
            BdUtils.logInfo("ECManager", "m_router_device_deduplicated $extra")
        }
        trackEvent("m_router_device_deduplicated", extra)
    }

    @Subscribe
    fun onCircuitBreakerEvent(event: CircuitBreakerEvent) {
        val extra = mutableMapOf<String, Any>()
        extra["service"] = event.service
        extra["report_type"] = "throttling"
        extra["throttling"] = if (event.throttling) "enabled" else "disabled"

        // Errors are attached only while throttling is enabled.
        if (event.throttling && event.errors != null) {
            extra["errors"] = event.errors!!
        }

        if (isKarmaReportsEnabled()) {
            BdUtils.logInfo("ECManager", "m_cloud_guardian_report $extra")
        }
        trackEvent("m_cloud_guardian_report", extra)
    }
}
