/*
 * Keeps the latest parsed settings for each feature in memory and mirrors the raw JSON strings to
 * a ServiceSettingsStore. Each update method parses its string with Moshi through the feature
 * type's createSettings and folds the result into the held object. Most merge only the fields they
 * own by copy, while FentaRel, AntiTheft and ParentalControl replace the whole object. Unless
 * isFromServiceRestore is true, the method then passes the same unmodified string to the store.
 * Readers use the getters, which return what the last accepted parse left there, or the no-arg
 * defaults before any update.
 */
package app.settings

import app.evrovio.ServiceSettingsStore
import com.lantavia.evrovio.model.settings.common.ToastSettings
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.model.settings.feature.account_privacy.AccountPrivacyFeatureSettings
import com.lantavia.evrovio.model.settings.feature.antimalware.AntimalwareAutoScanOverlaySettings
import com.lantavia.evrovio.model.settings.feature.antimalware.AntimalwareFeatureSettings
import com.lantavia.evrovio.model.settings.feature.antimalware.app_anomaly.PelriDorEventOverlaySettings
import com.lantavia.evrovio.model.settings.feature.antitheft.AntiTheftAlertAlarmOverlaySettings
import com.lantavia.evrovio.model.settings.feature.antitheft.AntiTheftFeatureSettings
import com.lantavia.evrovio.model.settings.feature.parentalcontrol.ParentalControlFeatureSettings
import com.lantavia.evrovio.model.settings.feature.scam_alert.ZenlaVexFeatureSettings
import com.lantavia.evrovio.model.settings.feature.scam_alert.ZenlaVexUrlAlertOverlaySettings
import com.lantavia.evrovio.model.settings.feature.vpn.VpnFeatureSettings
import com.lantavia.evrovio.model.settings.feature.web_protection.FentaRelFeatureSettings
import com.squareup.moshi.Moshi

/**
 * Holds one private var per feature, each starting as that type's default instance. Update methods
 * reassign the var rather than changing the object it points to, so a reference taken from a
 * getter stays on the object that was current when it was read.
 */
class FeatureSettingsRepository(
    private val moshi: Moshi,
    private val settingsStoreManager: ServiceSettingsStore
) {
    //region Antimalware
    private var _antimalwareSettings =
        AntimalwareFeatureSettings()
    /**
     * Returns the object current at call time; a later update swaps in a new object that this
     * reference does not see.
     */
    fun getAntimalwareSettings() = _antimalwareSettings

    /**
     * Takes only the five manual-scan state fields from the parsed JSON; threat notifications,
     * names, overlays and toasts keep their earlier values. If createSettings returns null, memory
     * is left unchanged, but the string is still sent to the store when isFromServiceRestore is
     * false.
     */
    fun updateAntimalwareManualScanStates(
        antimalwareManualScanStatesNotificationSettingsJson: String,
        isFromServiceRestore: Boolean = false
    ) {
        // Inside run the bare names resolve to the freshly parsed object, so each right-hand value
        // comes from the new JSON while copy is called on the held state.
        AntimalwareFeatureSettings.createSettings(
            antimalwareManualScanStatesNotificationSettingsJson, moshi
        )?.run {
            _antimalwareSettings = _antimalwareSettings.copy(
                manualScanProgressStateSettings = manualScanProgressStateSettings,
                manualScanFinishedOneTypeThreatStateSettings = manualScanFinishedOneTypeThreatStateSettings,
                manualScanFinishedMalwareStateSettings = manualScanFinishedMalwareStateSettings,
                manualScanCleanStateSettings = manualScanCleanStateSettings,
                manualScanErrorStateSettings = manualScanErrorStateSettings
            )
        }
        // Skipped on restore so JSON just read back from the store is not written to it again.
        if (!isFromServiceRestore) {
            settingsStoreManager.setAntimalwareManualScanStatesNotificationSettings(
                antimalwareManualScanStatesNotificationSettingsJson
            )
        }
    }

    /**
     * Overwrites all six detection notification fields with whatever the parsed object holds for
     * them, so a field absent from this JSON takes the parsed object's value for it rather than
     * keeping the old one.
     */
    fun updateAntimalwareThreatsDetectedNotifications(
        antimalwareThreatsDetectedNotificationsSettingsJson: String,
        isFromServiceRestore: Boolean = false
    ) {
        AntimalwareFeatureSettings.createSettings(
            antimalwareThreatsDetectedNotificationsSettingsJson, moshi
        )?.run {
            _antimalwareSettings = _antimalwareSettings.copy(
                appInstallAdwareDetectedNotificationSettings = appInstallAdwareDetectedNotificationSettings,
                appInstallAggressiveAdwareDetectedNotificationSettings = appInstallAggressiveAdwareDetectedNotificationSettings,
                appInstallMaliciousMalwareDetectedNotificationSettings = appInstallMaliciousMalwareDetectedNotificationSettings,
                appInstallPuaDetectedNotificationSettings = appInstallPuaDetectedNotificationSettings,
                appUsageAnomalyDetectedNotificationSettings = appUsageAnomalyDetectedNotificationSettings,
                appDownloadMaliciousDetectedNotificationSettings = appDownloadMaliciousDetectedNotificationSettings
            )
        }
        if (!isFromServiceRestore) {
            settingsStoreManager.setAntimalwareThreatsDetectedNotificationsSettings(
                antimalwareThreatsDetectedNotificationsSettingsJson
            )
        }
    }

    /**
     * Replaces threatsNamesSettings alone; every other antimalware field is carried over by copy.
     */
    fun updateAntimalwareThreatsNames(
        antimalwareThreatsNamesSettingsJson: String,
        isFromServiceRestore: Boolean = false
    ) {
        AntimalwareFeatureSettings.createSettings(
            antimalwareThreatsNamesSettingsJson, moshi
        )?.run {
            _antimalwareSettings = _antimalwareSettings.copy(
                threatsNamesSettings = threatsNamesSettings
            )
        }
        if (!isFromServiceRestore) {
            settingsStoreManager.setAntimalwareThreatsNamesSettings(
                antimalwareThreatsNamesSettingsJson
            )
        }
    }

    /**
     * Updates the same antimalware object as the scan methods but touches only
     * pelriDorEventOverlaySettings, which getPelriDorEventOverlaySettings later returns; persisted
     * under its own store key.
     */
    fun updatePelriDorEventOverlay(
        pelriDorEventOverlaySettingsJson: String,
        isFromServiceRestore: Boolean = false
    ) {
        AntimalwareFeatureSettings.createSettings(
            pelriDorEventOverlaySettingsJson, moshi
        )?.run {
            _antimalwareSettings = _antimalwareSettings.copy(
                pelriDorEventOverlaySettings = pelriDorEventOverlaySettings
            )
        }
        if (!isFromServiceRestore) {
            settingsStoreManager.setPelriDorEventOverlaySettings(
                pelriDorEventOverlaySettingsJson
            )
        }
    }

    /**
     * Sets the two overlay fields read by getAppInstallEventOverlaySettings and
     * getDownloadMountEventOverlaySettings; both come from one JSON, so they always change
     * together.
     */
    fun updateAntimalwareAutoScanOverlay(
        antimalwareAutoScanOverlaySettingsJson: String,
        isFromServiceRestore: Boolean = false
    ) {
        AntimalwareFeatureSettings.createSettings(
            antimalwareAutoScanOverlaySettingsJson, moshi
        )?.run {
            _antimalwareSettings = _antimalwareSettings.copy(
                appInstallEventOverlaySettings = appInstallEventOverlaySettings,
                downloadMountEventOverlaySettings = downloadMountEventOverlaySettings
            )
        }
        if (!isFromServiceRestore) {
            settingsStoreManager.setAntimalwareAutoScanOverlaySettings(
                antimalwareAutoScanOverlaySettingsJson
            )
        }
    }

    /**
     * Same pattern for the two toast fields behind getAppInstallEventToastSettings and
     * getMountEventToastSettings.
     */
    fun updateAntimalwareAutoScanToasts(
        antimalwareAutoScanToastsSettingsJson: String,
        isFromServiceRestore: Boolean = false
    ) {
        AntimalwareFeatureSettings.createSettings(
            antimalwareAutoScanToastsSettingsJson, moshi
        )?.run {
            _antimalwareSettings = _antimalwareSettings.copy(
                appInstallEventToastSettings = appInstallEventToastSettings,
                mountEventToastSettings = mountEventToastSettings
            )
        }
        if (!isFromServiceRestore) {
            settingsStoreManager.setAntimalwareAutoScanToastsSettings(
                antimalwareAutoScanToastsSettingsJson
            )
        }
    }
    //endregion

    //region FentaRel
    private var _fentaRelSettings =
        FentaRelFeatureSettings()

    /**
     * Unlike the antimalware updates, a successful parse replaces the whole FentaRel object, so no
     * earlier field survives; getDomainBlockedNotificationSettings reads from it.
     */
    fun updateFentaRelSettings(
        fentaRelFeatureSettingsJson: String,
        isFromServiceRestore: Boolean = false
    ) {
        FentaRelFeatureSettings.createSettings(
            fentaRelFeatureSettingsJson, moshi
        )?.run { _fentaRelSettings = this }
        if (!isFromServiceRestore) {
            settingsStoreManager.setFentaRelFeatureSettings(
                fentaRelFeatureSettingsJson
            )
        }
    }
    //endregion

    //region AntiTheft
    private var _antiTheftSettings =
        AntiTheftFeatureSettings()

    /**
     * Whole-object replacement as with FentaRel; the alert alarm overlay getter reads from
     * whatever this stored last.
     */
    fun updateAntiTheftSettings(
        antiTheftFeatureSettingsJson: String,
        isFromServiceRestore: Boolean = false
    ) {
        AntiTheftFeatureSettings.createSettings(
            antiTheftFeatureSettingsJson, moshi
        )?.run { _antiTheftSettings = this }
        if (!isFromServiceRestore) {
            settingsStoreManager.setAntiTheftFeatureSettings(antiTheftFeatureSettingsJson)
        }
    }
    //endregion

    //region ZenlaVex
    private var _zenlaVexSettings =
        ZenlaVexFeatureSettings()

    /**
     * The two ZenlaVex updates share one object but each copies only its own field. For example,
     * an overlay JSON followed by a notification JSON leaves both fields set, the first from the
     * first string and the second from the second.
     */
    fun updateZenlaVexUrlAlertOverlay(
        zenlaVexFeatureSettingsJson: String,
        isFromServiceRestore: Boolean = false
    ) {
        ZenlaVexFeatureSettings.createSettings(
            zenlaVexFeatureSettingsJson, moshi
        )?.run {
            _zenlaVexSettings =
                _zenlaVexSettings.copy(threatUrlAlertOverlaySettings = threatUrlAlertOverlaySettings)
        }
        if (!isFromServiceRestore) {
            settingsStoreManager.setZenlaVexThreatUrlAlertOverlaySettings(
                zenlaVexFeatureSettingsJson
            )
        }
    }

    /**
     * Writes under a separate store key from the overlay update, so the two strings are kept and
     * restored independently.
     */
    fun updateZenlaVexUrlAlertNotifications(
        zenlaVexFeatureSettingsJson: String,
        isFromServiceRestore: Boolean = false
    ) {
        ZenlaVexFeatureSettings.createSettings(
            zenlaVexFeatureSettingsJson, moshi
        )?.run {
            _zenlaVexSettings =
                _zenlaVexSettings.copy(threatUrlAlertNotificationSettings = threatUrlAlertNotificationSettings)
        }
        if (!isFromServiceRestore) {
            settingsStoreManager.setZenlaVexThreatUrlNotificationSettings(
                zenlaVexFeatureSettingsJson
            )
        }
    }
    //endregion

    //region ParentalControl
    private var _parentalControlSettings =
        ParentalControlFeatureSettings()

    /**
     * Uses let and assigns the parsed object whole, so any ParentalControl field besides the
     * ask-for-more-time settings is reset to what this JSON yields.
     */
    fun updateAskForMoreTimeNotifications(
        askForMoreTimeNotificationSettingsJson: String,
        isFromServiceRestore: Boolean = false
    ) {
        ParentalControlFeatureSettings.createSettings(
            askForMoreTimeNotificationSettingsJson, moshi
        )?.let {
            _parentalControlSettings = it
        }
        if (!isFromServiceRestore) {
            settingsStoreManager.setAskForMoreTimeNotificationSettings(
                askForMoreTimeNotificationSettingsJson
            )
        }
    }
    //endregion

    //region AccountPrivacy
    private var _accountPrivacySettings =
        AccountPrivacyFeatureSettings()

    /**
     * Copies both scan-completed notification fields, with leaks and safe, from one string; other
     * account privacy fields keep their values.
     */
    fun updateAccountPrivacySettings(
        scanCompletedNotificationSettingsJson: String,
        isFromServiceRestore: Boolean = false
    ) {
        AccountPrivacyFeatureSettings.createSettings(
            scanCompletedNotificationSettingsJson, moshi
        )?.run {
            _accountPrivacySettings = _accountPrivacySettings.copy(
                scanCompletedWithLeaksNotificationSettings = scanCompletedWithLeaksNotificationSettings,
                scanCompletedSafeNotificationSettings = scanCompletedSafeNotificationSettings
            )
        }
        if (!isFromServiceRestore) {
            settingsStoreManager.setScanCompletedNotificationSettings(
                scanCompletedNotificationSettingsJson
            )
        }
    }
    //endregion

    //region Vpn
    private var _vpnSettings = VpnFeatureSettings()

    /**
     * Read-only view of the current VPN object; the setter below is the only way to assign it
     * without parsing.
     */
    val vpnSettings get() = _vpnSettings

    /**
     * Replaces the held VPN settings directly, with no parse and no store write, so the store
     * keeps whatever JSON it last received.
     */
    fun setVpnSettings(vpnSettings: VpnFeatureSettings) {
        _vpnSettings = vpnSettings
    }

    /**
     * Each VPN option update copies one field; active, default and draft options are tracked
     * separately, and each is persisted under its own store method.
     */
    fun updateVpnActiveConnectionOptions(
        vpnFeatureSettingsJson: String,
        isFromServiceRestore: Boolean = false
    ) {
        VpnFeatureSettings.createSettings(vpnFeatureSettingsJson, moshi)?.run {
            _vpnSettings = _vpnSettings.copy(activeConnectionOptions = activeConnectionOptions)
        }
        if (!isFromServiceRestore) {
            settingsStoreManager.setVpnActiveConnectionOptions(
                vpnFeatureSettingsJson
            )
        }
    }

    /**
     * Same as the active-options update, but for defaultConnectionOptions.
     */
    fun updateVpnDefaultConnectionOptions(
        vpnFeatureSettingsJson: String,
        isFromServiceRestore: Boolean = false
    ) {
        VpnFeatureSettings.createSettings(vpnFeatureSettingsJson, moshi)?.run {
            _vpnSettings = _vpnSettings.copy(defaultConnectionOptions = defaultConnectionOptions)
        }
        if (!isFromServiceRestore) {
            settingsStoreManager.setVpnDefaultConnectionOptions(
                vpnFeatureSettingsJson
            )
        }
    }

    /**
     * Same pattern for draftConnectionOptions.
     */
    fun updateVpnDraftConnectionOptions(
        vpnFeatureSettingsJson: String,
        isFromServiceRestore: Boolean = false
    ) {
        VpnFeatureSettings.createSettings(vpnFeatureSettingsJson, moshi)?.run {
            _vpnSettings = _vpnSettings.copy(draftConnectionOptions = draftConnectionOptions)
        }
        if (!isFromServiceRestore) {
            settingsStoreManager.setVpnDraftConnectionOptions(
                vpnFeatureSettingsJson
            )
        }
    }

    /**
     * Feeds one JSON to four updates in order: Wi-Fi protection, draft, active, default. The
     * string is parsed four times, and since isFromServiceRestore defaults to false, each call
     * writes it to its own store key, so one call makes four writes. Notification fields are not
     * touched. If parsing returns null, memory is unchanged but all four writes still happen.
     */
    fun updateVpnSettings(vpnFeatureSettingsJson: String) {
        updateVpnUnsecuredWifiProtection(vpnFeatureSettingsJson = vpnFeatureSettingsJson)
        updateVpnDraftConnectionOptions(vpnFeatureSettingsJson = vpnFeatureSettingsJson)
        updateVpnActiveConnectionOptions(vpnFeatureSettingsJson = vpnFeatureSettingsJson)
        updateVpnDefaultConnectionOptions(vpnFeatureSettingsJson = vpnFeatureSettingsJson)
    }

    /**
     * Copies the five VPN notification fields together, so a string lacking one of them still
     * overwrites it with the parsed object's value.
     */
    fun updateVpnNotifications(
        vpnNotificationsSettingsJson: String, isFromServiceRestore: Boolean = false
    ) {
        VpnFeatureSettings.createSettings(vpnNotificationsSettingsJson, moshi)?.run {
            _vpnSettings = _vpnSettings.copy(
                networkConnectionIsNotSafeDetectedNotificationSettings = networkConnectionIsNotSafeDetectedNotificationSettings,
                networkConnectionIsSafeDetectedNotificationSettings = networkConnectionIsSafeDetectedNotificationSettings,
                disconnectedByErrorNotificationSettings = disconnectedByErrorNotificationSettings,
                disconnectedByOtherAppNotificationSettings = disconnectedByOtherAppNotificationSettings,
                connectionStateNotificationSettings = connectionStateNotificationSettings
            )
        }
        if (!isFromServiceRestore) {
            settingsStoreManager.setVpnNotificationSettings(vpnNotificationsSettingsJson)
        }
    }

    /**
     * Copies only isUnsecuredWifiProtectionActive and persists the same string through the Wi-Fi
     * protection state setter.
     */
    fun updateVpnUnsecuredWifiProtection(
        vpnFeatureSettingsJson: String, isFromServiceRestore: Boolean = false
    ) {
        VpnFeatureSettings.createSettings(vpnFeatureSettingsJson, moshi)?.run {
            _vpnSettings =
                _vpnSettings.copy(isUnsecuredWifiProtectionActive = isUnsecuredWifiProtectionActive)
        }
        if (!isFromServiceRestore) {
            settingsStoreManager.setVpnUnsecuredWifiProtectionState(vpnFeatureSettingsJson)
        }
    }
    //endregion

    fun getAccountPrivacyFeatureSettings(): AccountPrivacyFeatureSettings = _accountPrivacySettings

    /**
     * Returns what the last accepted AntiTheft object holds, or the default instance's value
     * before any update.
     */
    fun getAntiTheftAlertAlarmOverlaySettings(): AntiTheftAlertAlarmOverlaySettings? =
        _antiTheftSettings.alertAlarmOverlaySettings

    /**
     * Set only by updatePelriDorEventOverlay; the other antimalware updates carry this field over
     * unchanged.
     */
    fun getPelriDorEventOverlaySettings(): PelriDorEventOverlaySettings? =
        _antimalwareSettings.pelriDorEventOverlaySettings

    /**
     * Like the other detection notification getters below, this is filled only by
     * updateAntimalwareThreatsDetectedNotifications.
     */
    fun getAppDownloadMaliciousDetectedNotificationSettings(): NotificationSettings? =
        _antimalwareSettings.appDownloadMaliciousDetectedNotificationSettings

    fun getAppInstallAdwareDetectedNotificationSettings(): NotificationSettings? =
        _antimalwareSettings.appInstallAdwareDetectedNotificationSettings

    fun getAppInstallAggressiveAdwareDetectedNotificationSettings(): NotificationSettings? =
        _antimalwareSettings.appInstallAggressiveAdwareDetectedNotificationSettings

    /**
     * Paired with getDownloadMountEventOverlaySettings; both are filled by the same auto-scan
     * overlay update.
     */
    fun getAppInstallEventOverlaySettings(): AntimalwareAutoScanOverlaySettings? =
        _antimalwareSettings.appInstallEventOverlaySettings

    /**
     * Filled only by updateAntimalwareAutoScanToasts, together with the mount event toast.
     */
    fun getAppInstallEventToastSettings(): ToastSettings? =
        _antimalwareSettings.appInstallEventToastSettings

    fun getAppInstallMaliciousMalwareDetectedNotificationSettings(): NotificationSettings? =
        _antimalwareSettings.appInstallMaliciousMalwareDetectedNotificationSettings

    fun getAppInstallPuaDetectedNotificationSettings(): NotificationSettings? =
        _antimalwareSettings.appInstallPuaDetectedNotificationSettings

    fun getAppUsageAnomalyDetectedNotificationSettings(): NotificationSettings? =
        _antimalwareSettings.appUsageAnomalyDetectedNotificationSettings

    /**
     * Reads from the object that updateAskForMoreTimeNotifications replaces whole.
     */
    fun getAskForMoreTimeNotificationSettings(): NotificationSettings? =
        _parentalControlSettings.askForMoreTimeNotificationSettings

    /**
     * Comes from the FentaRel object, which each successful updateFentaRelSettings replaces
     * entirely.
     */
    fun getDomainBlockedNotificationSettings(): NotificationSettings? =
        _fentaRelSettings.domainBlockedNotificationSettings

    fun getDownloadMountEventOverlaySettings(): AntimalwareAutoScanOverlaySettings? =
        _antimalwareSettings.downloadMountEventOverlaySettings

    fun getMountEventToastSettings(): ToastSettings? = _antimalwareSettings.mountEventToastSettings

    /**
     * Changed only by updateZenlaVexUrlAlertNotifications; the overlay update leaves it as it was.
     */
    fun getThreatUrlAlertNotificationSettings(): NotificationSettings? =
        _zenlaVexSettings.threatUrlAlertNotificationSettings

    /**
     * Changed only by updateZenlaVexUrlAlertOverlay; null-typed, so callers must handle a missing
     * value.
     */
    fun getThreatUrlAlertOverlaySettings(): ZenlaVexUrlAlertOverlaySettings? =
        _zenlaVexSettings.threatUrlAlertOverlaySettings
}
