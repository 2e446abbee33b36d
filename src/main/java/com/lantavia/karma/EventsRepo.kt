/*
 * Stores events in a local table through the DAO and delivers them to the server through
 * ServiceApi. The companion holds one shared instance: init creates it once under a lock,
 * getInstance returns it, and dispose cancels the delayed sync and clears it so init can build a
 * fresh one. saveEvent writes an event and schedules a delayed sync. sendEvent posts one event at
 * once and stores it only when sending fails. sendEvents posts the stored events the DAO returns
 * and deletes those the server accepted. Both sending paths share the blocking sync method, whose
 * handler receives the response body or a default error.
 */
package com.lantavia.karma

import android.content.Context
import com.lantavia.karma.cache.Event
import com.lantavia.karma.cache.EventsDao
import com.lantavia.karma.http.ServiceApi
import com.lantavia.karma.http.request.CommonFields
import com.lantavia.karma.http.request.KarmaEvent
import com.lantavia.karma.http.request.Params
import com.lantavia.karma.http.request.RequestBody
import com.lantavia.karma.http.response.ResponseBody
import com.lantavia.karma.managers.EventManager
import com.lantavia.karma.work.cancelDelayedSync
import com.lantavia.karma.work.enqueueDelayedSync
import com.google.gson.GsonBuilder
import app.storage.BdUtils
import app.storage.NetworkUtils
import java.io.IOException
import org.joda.time.DateTime

class EventsRepo internal constructor(
    private val dao: EventsDao,
    private val api: ServiceApi,
    private val context: Context
) {

    companion object {
        private var instance: EventsRepo? = null

        fun init(dao: EventsDao, api: ServiceApi, context: Context) {
            // The check is repeated inside the lock so two racing threads create only one
            // instance, and later init calls with other arguments are ignored.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = EventsRepo(dao, api, context)
                    }
                }
            }
        }

        fun dispose() {
            instance?.run {
                cancelDelayedSync(context)
                this.cancelIoExecutor()
            }
            // Cleared even when no instance existed, so getInstance throws until init runs again.
            instance = null
        }

        fun getInstance(): EventsRepo {
            // Throws NullPointerException before init or after dispose.
            return instance!!
        }
    }

    /**
     * Built from the same DAO and used only to create settings-changed events.
     */
    private var eventsManager = EventManager(dao)

    /**
     * Runs the HTTP call synchronously on the calling thread and passes the handler either the
     * server body or a default error. Exceptions other than IOException propagate without the
     * handler being called.
     */
    private fun sync(events: List<Map<String, Any?>>, responseHandler: (ResponseBody) -> Unit) {
        val params = Params(data = events)
        // A lone keep-alive event carries its own app id
        if (events.size == 1) {
            val event = events.first()
            if (event["event_name"] == "bd_product_keep_alive") {
                val appId = event["app_id"]
                // A missing or non-string app_id makes this cast throw; with no commonFields, the
                // assignment is skipped.
                params.commonFields?.appId = appId as String
            }
        }
        val call = api.sendEvents(body = RequestBody("addJsonEvent", params = params))

        // Its error field is non-null, so handlers treat a failed, empty or unreachable response
        // as an error.
        val defaultError = ResponseBody().apply { error = ResponseBody.ErrorResponse() }
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                // A success with an empty body is also reported as the default error.
                responseHandler(response.body() ?: defaultError)
            } else if (!response.isSuccessful) {
                responseHandler(defaultError)
            }
        } catch (ex: IOException) {
            responseHandler(defaultError)
        }
    }

    fun saveEvent(event: Event) {
        dao.insertEvent(event)
        NetworkUtils.getCrashReporter().log("Before enqueueDelayedSync - event = ${event}; hw_device_id = ${CommonFields.getINSTANCE()?.hwDeviceId}")
        BdUtils.logInfo("--test--","Before enqueueDelayedSync - event = ${event}; hw_device_id = ${CommonFields.getINSTANCE()?.hwDeviceId}")
        // Every saved event requests a delayed sync, and the stored row is not sent here.
        enqueueDelayedSync(context)
    }

    fun saveEvent(
        eventName: String,
        extra: Map<String, Any?>?
    ) {
        // Nulls inside extra are kept as JSON nulls, while a null extra is stored as null rather
        // than as an empty object.
        val ext = extra?.let { GsonBuilder().serializeNulls().create().toJson(extra) }
        saveEvent(
            Event(
                name = eventName,
                extra = ext
            )
        )
    }

    fun getNewSettingsChangedEvent(
        feature: String,
        settingName: String,
        settingNewValue: String,
        reason: String? = null,
        settingOldValue: String? = null,
        source: String? = null
    ): Event? {

        // Only builds the event; the caller must pass it to saveEvent for it to be stored.
        return eventsManager.createSettingsChangedEvent(
            feature,
            settingName,
            settingNewValue,
            reason,
            settingOldValue,
            source
        )
    }

    /**
     * Posts the event at once. If the response carries an error, including a network failure, the
     * event is stored with its original time so a later sendEvents sends it again.
     */
    fun sendEvent(eventName: String, extra: Map<String, Any?>?) {
        val event =
            if (extra != null) {
                KarmaEvent(eventName, extra = extra)
            } else {
                KarmaEvent(eventName)
            }
        sync(listOf(event)) { response ->
            response.error?.let {
                try {
                    dao.insertEvent(
                        Event(
                            eventName,
                            event.time,
                            extra?.let { GsonBuilder().serializeNulls().create().toJson(extra) }
                        )
                    )
                } catch (e: Exception) {
                    Configuration.firebaseReporter?.report(e)
                }
            }
        }
    }

    fun sendEvents() {
        // Fetches the stored events the DAO selects for the current time in milliseconds.
        val eventsList = dao.getEventsList(DateTime.now().millis)
        val events = eventsList.map {
            // A null extra column parses to a null map, so such an event is sent without extras.
            val ext = GsonBuilder().serializeNulls().create()
                .fromJson(it.extra, Map::class.java) as Map<String, Any>?
            KarmaEvent(it.name, it.time, ext)
        }
        sync(events) { response ->
            var isProcessed = false
            // On an error response, only the events listed as failed are kept; all others are
            // deleted as delivered. With events_error absent, no event is deleted and all are kept
            // for a later sync.
            response.error?.let { error ->
                if (error.data?.events_error == null) {
                    isProcessed = true
                    return@let
                }
                val errEvents = mutableListOf<Map<String, Any?>>()
                error.data?.events_error?.mapNotNullTo(errEvents) { ev -> ev.event }
                try {
                    // Map equality matches an event only if the server echoes it with identical
                    // keys and values; for example, if three events are sent and one is listed as
                    // failed, two are deleted.
                    val successEvents = events.filterNot {
                        errEvents.contains(it)
                    }
                    successEvents.forEach {
                        dao.deleteEvent(it.name, it.time)
                    }
                    isProcessed = true
                } catch (e: Exception) {
                    Configuration.firebaseReporter?.let { reporter ->
                        reporter.report(e)
                        isProcessed = true
                    }
                }
            }

            // isProcessed is still false when the response has no error, so every sent event is
            // deleted as delivered.
            if (!isProcessed) {
                events.forEach {
                    // Each delete is caught on its own so one failing row does not stop the rest.
                    try {
                        dao.deleteEvent(it.name, it.time)
                    } catch (e: Exception) {
                        Configuration.firebaseReporter?.report(e)
                    }
                }
            }
        }
    }

}
