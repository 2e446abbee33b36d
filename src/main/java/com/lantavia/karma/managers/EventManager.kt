/*
 * Builds a settings-changed event whose extra field is the JSON of the feature, setting name and
 * new value, plus the old value, source and reason when they are non-empty. The last value seen
 * for each setting is cached through EventsCachingManager, so a repeat of that value returns null
 * and no event. Cached events with the same name are read from the DAO, and a pending change of
 * the same setting to a different value lends its id to the new event. Nothing is written to the
 * DAO here.
 */
package com.lantavia.karma.managers

import com.lantavia.karma.cache.Event
import com.lantavia.karma.cache.EventsDao
import com.google.gson.GsonBuilder

import java.util.HashMap

internal class EventManager(private val dao: EventsDao) {

    fun createSettingsChangedEvent(
        feature: String,
        settingName: String,
        settingNewValue: String,
        reason: String? = null,
        settingOldValue: String? = null,
        source: String? = null,
    ): Event? {
        val lastSettingState = EventsCachingManager.getSettingState(feature, settingName)

        // Example: cached "on" and new "on" returns null. When nothing is cached, getSettingState
        // gives an empty string, so the first call for a setting always builds an event.
        if (!lastSettingState.isNullOrEmpty() && lastSettingState == settingNewValue) {
            return null
        }

        // The state is saved before the event is built, so a later call with the same value is
        // suppressed even if this event is never stored.
        EventsCachingManager.saveSettingState(feature, settingName, settingNewValue)

        var event: Event? = null

        val dbEvents = dao.getEventsByName(EVENT_SETTINGS_CHANGED)

        // A cached change of the same setting to another value is replaced by reusing its id
        for (dbEventObj in dbEvents) {

            // Each cached extra is parsed back into a map. A null map fails the ?. check below, so
            // that row is never matched.
            val karmaMap: Map<String, String>? = GsonBuilder().disableHtmlEscaping().create().fromJson(
                dbEventObj.extra,
                MutableMap::class.java
            ) as Map<String, String>?

            if (
                karmaMap?.get(FIELD_FEATURE) == feature &&
                karmaMap[FIELD_SETTING_NAME] == settingName &&
                karmaMap[FIELD_SETTING_NEW_VALUE] != settingNewValue
            ) {
                event = dbEventObj
                break
            }
        }

        val karmaMap = HashMap<String, String>()
        karmaMap[FIELD_FEATURE] = feature
        karmaMap[FIELD_SETTING_NAME] = settingName
        karmaMap[FIELD_SETTING_NEW_VALUE] = settingNewValue
        source?.let { source_ ->
            if (source_.isNotEmpty()) {
                karmaMap[FIELD_SOURCE] = source_
            }
        }
        settingOldValue?.let { settingOldValue_ ->
            if (settingOldValue_.isNotEmpty()) {
                karmaMap[FIELD_SETTING_OLD_VALUE] = settingOldValue_
            }
        }

        reason?.let { reason_ ->
            if (reason_.isNotEmpty()) {
                karmaMap[FIELD_REASON] = reason_
            }
        }
        val extra = GsonBuilder().disableHtmlEscaping().create().toJson(karmaMap)
        val dbEvent = Event(
            EVENT_SETTINGS_CHANGED,
            extra = extra
        )

        event?.let {
            // Only a matched row lends its id. Otherwise dbEvent keeps the id it was constructed
            // with.
            dbEvent.id = it.id
        }
        return dbEvent
    }

    companion object {
        private const val EVENT_SETTINGS_CHANGED = "m_setting_changed"
        private const val FIELD_FEATURE = "feature"
        private const val FIELD_REASON = "reason"
        private const val FIELD_SETTING_NAME = "setting_name"
        private const val FIELD_SETTING_NEW_VALUE = "setting_new_value"
        private const val FIELD_SETTING_OLD_VALUE = "setting_old_value"
        private const val FIELD_SOURCE = "source"
    }
}
