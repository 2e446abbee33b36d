/*
 * Holds one in-memory enabled flag per module and a persisted set of app ids in a single
 * process-wide object. The flags are plain fields behind public properties, so they start false in
 * every process, and FeaturesManager sets them. Only the app id set lives in SharedPreferences,
 * stored as a JSON array string. updateAppIds rewrites that set through the appIds getter, and
 * clear resets both the flags and the whole preference file.
 */
package com.lantavia.epaassdk.core

import logging.AppLogger
import android.content.Context
import org.json.JSONArray
import org.json.JSONException

object EvroVioSettings {

    private const val TAG = "EvroVioSettings"

    /**
     * Read once when the object is first touched; if EvroVioProvider.context is still null then,
     * mPrefs stays null for the process and every read and write below becomes a no-op.
     */
    private val mPrefs = EvroVioProvider.context?.getSharedPreferences("evrovio.sdk.settings.prefs", Context.MODE_PRIVATE)

    /**
     * Preference key for the app id list, which is stored as one JSON array string rather than as
     * a string set.
     */
    private const val PREF_APP_ID_FEATURES = "evrovio.available.features.for.app.id"

    /** Modules state  */
    private var ACC_PRIVACY_MODULE_STATE: Boolean = false

    /**
     * Like the flag above, each of these is kept only in memory and never written to mPrefs.
     */
    private var SCAM_ALERT_MODULE_STATE: Boolean = false
    private var PCAAS_MODULE_STATE: Boolean = false
    private var ANTITHEFT_MODULE_STATE: Boolean = false
    private var ANTIMALWARE_MODULE_STATE: Boolean = false
    private var WEB_PROTECTION_MODULE_STATE: Boolean = false
    private var APP_LOCK_MODULE_STATE: Boolean = false
    private var APP_ANOMALY_MODULE_STATE: Boolean = false
    private var CHAT_PROTECTION_MODULE_STATE: Boolean = false
    private var VPN_MODULE_STATE: Boolean = false

    private fun setAllModulesToFalse() {
        ANTITHEFT_MODULE_STATE = false
        ACC_PRIVACY_MODULE_STATE = false
        APP_LOCK_MODULE_STATE = false
        SCAM_ALERT_MODULE_STATE = false
        APP_ANOMALY_MODULE_STATE = false
        CHAT_PROTECTION_MODULE_STATE = false
        ANTIMALWARE_MODULE_STATE = false
        WEB_PROTECTION_MODULE_STATE = false
        PCAAS_MODULE_STATE = false
        VPN_MODULE_STATE = false
    }

    var accountPrivacyState: Boolean
        get() = ACC_PRIVACY_MODULE_STATE
        set(isEnabled) {
            ACC_PRIVACY_MODULE_STATE = isEnabled
        }

    var antimalwareState: Boolean
        get() = ANTIMALWARE_MODULE_STATE
        set(isEnabled) {
            ANTIMALWARE_MODULE_STATE = isEnabled
        }

    var pelriDorState: Boolean
        get() = APP_ANOMALY_MODULE_STATE
        set(isEnabled) {
            APP_ANOMALY_MODULE_STATE = isEnabled
        }

    /**
     * Parses the stored JSON array into a new set on every read. A missing key or null preferences
     * yields an empty set. Because each read returns a fresh copy, callers may remove ids while
     * iterating it.
     */
    val appIds: Set<String>
        get() {
            val ids = mutableSetOf<String>()
            val json = mPrefs?.getString(PREF_APP_ID_FEATURES, JSONArray().toString()) ?: JSONArray().toString()
            try {
                val array = JSONArray(json)
                for (i in 0 until array.length()) {
                    ids.add(array.getString(i))
                }
            } catch (e: JSONException) {
                // On malformed JSON, only the ids read before the failure are returned, which may
                // be none.
                AppLogger.logger.e("Could not get appIds:" + e.message)
            }
            return ids
        }

    var appLockState: Boolean
        get() = APP_LOCK_MODULE_STATE
        set(isEnabled) {
            APP_LOCK_MODULE_STATE = isEnabled
        }

    var belbeDexState: Boolean
        get() = CHAT_PROTECTION_MODULE_STATE
        set(isEnabled) {
            CHAT_PROTECTION_MODULE_STATE = isEnabled
        }

    var pCaaSState: Boolean
        get() = PCAAS_MODULE_STATE
        set(isEnabled) {
            PCAAS_MODULE_STATE = isEnabled
        }

    var zenlaVexState: Boolean
        get() = SCAM_ALERT_MODULE_STATE
        set(isEnabled) {
            SCAM_ALERT_MODULE_STATE = isEnabled
        }

    var antitheftState: Boolean
        get() = ANTITHEFT_MODULE_STATE
        set(isEnabled) {
            ANTITHEFT_MODULE_STATE = isEnabled
        }

    var fentaRelState: Boolean
        get() = WEB_PROTECTION_MODULE_STATE
        set(isEnabled) {
            WEB_PROTECTION_MODULE_STATE = isEnabled
        }

    var vpnState: Boolean
        get() = VPN_MODULE_STATE
        set(isEnabled) {
            VPN_MODULE_STATE = isEnabled
        }

    /**
     * Read-modify-write of the whole list. Adding an id already present, or removing an absent
     * one, leaves the contents unchanged. The insertion-ordered set keeps existing ids first, so
     * stored ["a"] plus add "b" writes ["a","b"].
     */
    fun updateAppIds(appId: String, shouldAdd: Boolean) {
        val ids = appIds.toMutableSet()
        if (shouldAdd) {
            ids.add(appId)
        } else {
            ids.remove(appId)
        }
        val json = JSONArray()
        ids.forEach { json.put(it) }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background. With null preferences, nothing is stored.
        mPrefs?.edit()?.putString(PREF_APP_ID_FEATURES, json.toString())?.apply()
    }

    fun clear() {
        setAllModulesToFalse()
        // This clears every key in the file, so the app id list is lost along with the flags.
        mPrefs?.edit()?.clear()?.apply()
    }

}
