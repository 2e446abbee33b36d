/*
 * Maps feature settings, initialization arguments and service intent extras to fixed keys in an
 * EncryptedPrefs store, and reads them back. Most feature settings are opaque JSON strings that a
 * setter stores and the matching getter returns unchanged, so each pair must share one key string.
 * storeInitializationParams captures a method call's arguments, and buildInitializeCall later
 * rebuilds an INITIALIZE MethodCall from them. Likewise, storeServiceIntentExtras saves three
 * extras that createServiceIntent restores into a new Intent. Several keys differ from their
 * method names (the PelriDor overlay lives under app_anomaly_event_overlay_settings), so the key,
 * not the name, identifies stored data.
 */
package app.evrovio

import io.flutter.plugin.common.MethodCall
import android.content.Intent
import app.platform.EncryptedPrefs
import com.lantavia.evrovio.model.method.commands.EvrovioCommonMethods
import org.json.JSONObject

class ServiceSettingsStore(
        private val preferences: EncryptedPrefs,
) {

    /**
     * Saves the fully qualified class name, passing null through when no class is given;
     * getServiceActivityClass loads it back by that name.
     */
    fun setServiceActivityClassName(activityClass: Class<*>?) {
        preferences.putString("evrovio_service_activity_class_name", activityClass?.name)
    }

    /**
     * Each of these setters stores the text as given, without parsing or validating it; the
     * matching getter returns the same string.
     */
    fun setAntiTheftFeatureSettings(antiTheftFeatureSettingsJson: String) {
        preferences.putString(
                "anti_theft_feature_settings",
                antiTheftFeatureSettingsJson
        )
    }

    fun setAntimalwareAutoScanOverlaySettings(antimalwareAutoScanOverlaySettingsJson: String) {
        preferences.putString(
                "antimalware_auto_scan_overlay_settings",
                antimalwareAutoScanOverlaySettingsJson
        )
    }

    fun setAntimalwareAutoScanToastsSettings(antimalwareAutoScanToastsSettingsJson: String) {
        preferences.putString(
                "antimalware_auto_scan_toasts_settings",
                antimalwareAutoScanToastsSettingsJson
        )
    }

    fun setAntimalwareManualScanStatesNotificationSettings(antimalwareManualScanStatesNotificationSettingsJson: String) {
        preferences.putString(
                "antimalware_manual_scan_states_notification_settings",
                antimalwareManualScanStatesNotificationSettingsJson
        )
    }

    fun setAntimalwareThreatsDetectedNotificationsSettings(antimalwareThreatsDetectedNotificationsSettingsJson: String) {
        preferences.putString(
                "antimalware_threats_detected_notifications_settings",
                antimalwareThreatsDetectedNotificationsSettingsJson
        )
    }

    fun setAntimalwareThreatsNamesSettings(antimalwareThreatsNamesSettingsJson: String) {
        preferences.putString(
                "antimalware_threats_names_settings",
                antimalwareThreatsNamesSettingsJson
        )
    }

    fun setPelriDorEventOverlaySettings(pelriDorEventOverlaySettingsJson: String) {
        preferences.putString(
                "app_anomaly_event_overlay_settings",
                pelriDorEventOverlaySettingsJson
        )
    }

    fun setAskForMoreTimeNotificationSettings(askForMoreTimeNotificationSettingsJson: String) {
        preferences.putString(
                "ask_for_more_time_notification_settings",
                askForMoreTimeNotificationSettingsJson
        )
    }

    /**
     * The ZenlaVex alert overlay and notification settings use two distinct scam_alert_ keys,
     * although both parameters share one name.
     */
    fun setZenlaVexThreatUrlAlertOverlaySettings(zenlaVexFeatureSettingsJson: String) {
        preferences.putString(
                "scam_alert_threat_url_alert_overlay_settings",
                zenlaVexFeatureSettingsJson
        )
    }

    fun setZenlaVexThreatUrlNotificationSettings(zenlaVexFeatureSettingsJson: String) {
        preferences.putString(
                "scam_alert_threat_url_notification_settings",
                zenlaVexFeatureSettingsJson
        )
    }

    /**
     * Missing string arguments are stored as empty strings and missing photo limits as 5, so
     * buildInitializeCall reads back defined values; revokedVpnNotification alone (a map, kept as its
     * JSON text) may be stored as null.
     */
    fun storeInitializationParams(call: MethodCall) {

        val partnerId = call.argument<String>("partnerId") ?: ""
        val appId = call.argument<String>("appId") ?: ""
        val firebaseId = call.argument<String>("firebaseId") ?: ""
        val clientId = call.argument<String>("clientId") ?: ""
        val productIdWhitelist = call.argument<String>("productIdWhitelist") ?: ""
        // Both photo limits fall back to 5 whether the argument is absent or explicitly null,
        // since argument returns null in either case.
        val appLockMaxPhotos = call.argument<Int>("appLockMaxPhotos") ?: 5
        val antiTheftMaxPhotos = call.argument<Int>("antiTheftMaxPhotos") ?: 5
        val typeLogin = call.argument<String>("typeLogin") ?: ""
        // Only the top level is turned back into a map later, so nested maps and lists arrive in
        // buildInitializeCall as JSONObject and JSONArray values rather than Map and List.
        val revokedVpnNotification = call.argument<Map<String, Any?>>("revokedVpnNotification")?.let { JSONObject(it).toString() }


        // All nine keys are written on every call; the eight with defaults always get a concrete
        // value, replacing what an earlier call stored.
        preferences.putString("partnerId", partnerId)
        preferences.putString("appId", appId)
        preferences.putString("firebaseId", firebaseId)
        preferences.putString("clientId", clientId)
        preferences.putString("productIdWhitelist", productIdWhitelist)
        preferences.putInt("appLockMaxPhotos", appLockMaxPhotos)
        preferences.putInt("antiTheftMaxPhotos", antiTheftMaxPhotos)
        preferences.putString("typeLogin", typeLogin)
        preferences.putString("revokedVpnNotification", revokedVpnNotification)
    }

    /**
     * getStringExtra yields null for an absent extra, and the boolean defaults to false;
     * createServiceIntent reads these same three keys back.
     */
    fun storeServiceIntentExtras(intent: Intent): Unit {
        preferences.putString(
                "pushReceiverConfig",
                intent.getStringExtra("pushReceiverConfig")
        )
        preferences.putString(
                "permanentServiceNotificationSettings",
                intent.getStringExtra("permanentServiceNotificationSettings")
        )
        preferences.putBoolean(
                "shouldStartAsForegroundService",
                intent.getBooleanExtra("shouldStartAsForegroundService", false)
        )
    }

    /**
     * isUserNotificationsPermissionPreferred reads this with a default of true, so an unset
     * preference counts as granted.
     */
    fun setUserNotificationsPermission(userPreference: Boolean) {
        preferences.putBoolean("user_notifications_permission_preference_key", userPreference)
    }

    /**
     * Active, default and draft VPN options are three independent keys; nothing in this class
     * copies one into another, and only the draft can be cleared.
     */
    fun setVpnActiveConnectionOptions(vpnFeatureSettingsJson: String) {
        preferences.putString(
                "vpn_active_connection_options_feature_settings",
                vpnFeatureSettingsJson
        )
    }

    fun setVpnDefaultConnectionOptions(vpnFeatureSettingsJson: String) {
        preferences.putString(
                "vpn_default_connection_options_feature_settings",
                vpnFeatureSettingsJson
        )
    }

    fun setVpnDraftConnectionOptions(vpnFeatureSettingsJson: String) {
        preferences.putString(
                "vpn_draft_connection_options_feature_settings",
                vpnFeatureSettingsJson
        )
    }

    fun setVpnNotificationSettings(vpnNotificationsSettingsJson: String) {
        preferences.putString("vpn_notification_settings_key", vpnNotificationsSettingsJson)
    }

    fun setVpnUnsecuredWifiProtectionState(vpnFeatureSettingsJson: String) {
        preferences.putString(
                "vpn_unsecured_wifi_protection_state_feature_settings",
                vpnFeatureSettingsJson
        )
    }

    fun setFentaRelFeatureSettings(fentaRelFeatureSettingsJson: String) {
        preferences.putString(
                "web_protection_feature_settings",
                fentaRelFeatureSettingsJson
        )
    }

    /**
     * Only a null or blank stored name gives null; a name that no longer loads makes Class.forName
     * throw ClassNotFoundException, and a successful load also initializes the class.
     */
    fun getServiceActivityClass(): Class<*>? {
        val activityClassName = preferences.getString("evrovio_service_activity_class_name")
        return if (activityClassName.isNullOrBlank()) {
            null
        } else {
            Class.forName(activityClassName)
        }
    }

    /**
     * An intent is returned when at least one of the two strings is non-blank. For example,
     * pushReceiverConfig "{}" with no notification settings yields an intent whose notification
     * extra is null, and with both blank the result is null. The intent carries only extras, with
     * no component or action set.
     */
    fun createServiceIntent(): Intent? {
        val intent = Intent()
        val permanentServiceNotificationSettings = preferences.getString("permanentServiceNotificationSettings")
        val pushReceiverConfig = preferences.getString("pushReceiverConfig")
        // Holds false when storeServiceIntentExtras saw no such extra.
        val shouldStartAsForegroundService = preferences.getBoolean("shouldStartAsForegroundService")
        return if (permanentServiceNotificationSettings.isNullOrBlank().not()
                || pushReceiverConfig.isNullOrBlank().not()) {
            intent.putExtra("permanentServiceNotificationSettings", permanentServiceNotificationSettings)
            intent.putExtra("pushReceiverConfig", pushReceiverConfig)
            intent.putExtra("shouldStartAsForegroundService", shouldStartAsForegroundService)
            return intent
        } else {
            null
        }
    }

    /**
     * Rebuilds the INITIALIZE call from the values storeInitializationParams saved, passing the
     * JSONObject itself as the call's arguments, so argument lookups on the returned call read
     * these fields.
     */
    fun buildInitializeCall(): MethodCall {

        val requestJson = JSONObject()

        // These keys match those written by storeInitializationParams one for one; renaming one
        // side alone would drop that value from the rebuilt call.
        requestJson.put("partnerId", preferences.getString("partnerId"))
        requestJson.put("appId", preferences.getString("appId"))
        requestJson.put("firebaseId", preferences.getString("firebaseId"))
        requestJson.put("clientId", preferences.getString("clientId"))
        requestJson.put("productIdWhitelist", preferences.getString("productIdWhitelist"))
        requestJson.put("appLockMaxPhotos", preferences.getInt("appLockMaxPhotos"))
        requestJson.put("antiTheftMaxPhotos", preferences.getInt("antiTheftMaxPhotos"))
        requestJson.put("typeLogin", preferences.getString("typeLogin"))
        // handed back as a map, as the Dart side sends it
        requestJson.put("revokedVpnNotification", preferences.getString("revokedVpnNotification")
                ?.let { JSONObject(it) }?.let { json -> json.keys().asSequence().associateWith(json::get) })

        // If revokedVpnNotification reads back as null, JSONObject.put removes that key, so the
        // arguments omit it instead of holding a null entry.
        return MethodCall(
                EvrovioCommonMethods.INITIALIZE.methodName,
                requestJson
        )
    }

    /**
     * Defaults to false, so it reads true only after
     * setAntimalwareFirstManualScanCompletedIssuesMgmt and until
     * clearAntimalwareFirstManualScanCompletedIssuesMgmt removes the key.
     */
    fun isAntimalwareFirstManualScanCompletedIssuesMgmt(): Boolean {
        return preferences.getBoolean("antimalware_first_manual_scan_completed_issues_mgmt_key", false)
    }

    /**
     * The getters return the stored text unchanged, with no parsing, or whatever getString yields
     * for an unset key.
     */
    fun getScanCompletedNotificationSettings(): String? {
        return preferences.getString("scan_completed_notification_settings")
    }

    fun getAntiTheftFeatureSettings(): String? {
        return preferences.getString("anti_theft_feature_settings")
    }

    fun getAntimalwareAutoScanOverlaySettings(): String? {
        return preferences.getString("antimalware_auto_scan_overlay_settings")
    }

    fun getAntimalwareAutoScanToastsSettings(): String? {
        return preferences.getString("antimalware_auto_scan_toasts_settings")
    }

    fun getAntimalwareManualScanStatesNotificationSettings(): String? {
        return preferences.getString("antimalware_manual_scan_states_notification_settings")
    }

    fun getAntimalwareThreatsDetectedNotificationsSettings(): String? {
        return preferences.getString("antimalware_threats_detected_notifications_settings")
    }

    fun getAntimalwareThreatsNamesSettings(): String? {
        return preferences.getString("antimalware_threats_names_settings")
    }

    fun getPelriDorEventOverlaySettings(): String? {
        return preferences.getString("app_anomaly_event_overlay_settings")
    }

    fun getAskForMoreTimeNotificationSettings(): String? {
        return preferences.getString("ask_for_more_time_notification_settings")
    }

    fun getZenlaVexThreatUrlAlertOverlaySettings(): String? {
        return preferences.getString("scam_alert_threat_url_alert_overlay_settings")
    }

    fun getZenlaVexThreatUrlNotificationSettings(): String? {
        return preferences.getString("scam_alert_threat_url_notification_settings")
    }

    fun isUserNotificationsPermissionPreferred(): Boolean {
        return preferences.getBoolean("user_notifications_permission_preference_key", true)
    }

    fun getVpnActiveConnectionOptions(): String? {
        return preferences.getString("vpn_active_connection_options_feature_settings")
    }

    fun getVpnDefaultConnectionOptions(): String? {
        return preferences.getString("vpn_default_connection_options_feature_settings")
    }

    fun getVpnDraftConnectionOptions(): String? {
        return preferences.getString("vpn_draft_connection_options_feature_settings")
    }

    fun getVpnNotificationSettings(): String? {
        return preferences.getString("vpn_notification_settings_key")
    }

    fun getVpnUnsecuredWifiProtectionState(): String? {
        return preferences.getString("vpn_unsecured_wifi_protection_state_feature_settings")
    }

    fun getFentaRelFeatureSettings(): String? {
        return preferences.getString("web_protection_feature_settings")
    }

    /**
     * Removes the key rather than writing false; given the getter's false default, both read the
     * same.
     */
    fun clearAntimalwareFirstManualScanCompletedIssuesMgmt() {
        preferences.remove("antimalware_first_manual_scan_completed_issues_mgmt_key")
    }

    fun clearVpnDraftConnectionOptions() {
        preferences.remove("vpn_draft_connection_options_feature_settings")
    }

    fun setAntimalwareFirstManualScanCompletedIssuesMgmt() {
        preferences.putBoolean("antimalware_first_manual_scan_completed_issues_mgmt_key", true)
    }

    /**
     * Stored like the other feature settings, as unparsed text for
     * getScanCompletedNotificationSettings.
     */
    fun setScanCompletedNotificationSettings(scanCompletedNotificationSettingsJson: String) {
        preferences.putString(
                "scan_completed_notification_settings",
                scanCompletedNotificationSettingsJson
        )
    }
}
