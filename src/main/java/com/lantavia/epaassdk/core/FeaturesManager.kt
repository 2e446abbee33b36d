/*
 * Turns the app ids stored in EvroVioSettings into a set of feature names and switches each module
 * on or off to match. updateFeaturesState is the entry point. It gathers features either from
 * every stored app id, after dropping those with no subscription, or from the provider's own app
 * id alone. It then passes one boolean per module to a private setter, which writes the flag into
 * EvroVioSettings and forwards the same value to that module's commands dispatcher. clearFeatures
 * wipes the settings, turns every module off and disposes three dispatchers.
 */
package com.lantavia.epaassdk.core

import logging.AppLogger
import com.lantavia.epaassdk.antitheft.AntitheftCommandsDispatcher
import com.lantavia.epaassdk.pelridor.PelriDorCommandsDispatcher
import com.lantavia.epaassdk.applock.AppLockCommandsDispatcher
import com.lantavia.epaassdk.belbedex.BelbeDexCommandsDispatcher
import com.lantavia.epaassdk.cloudcomm.SubscriptionApi
import com.lantavia.epaassdk.pcaas.PCaaSCommandsDispatcher
import com.lantavia.epaassdk.privacy.AccountPrivacyCommandsDispatcher
import com.lantavia.epaassdk.zenlavex.ZenlaVexCommandsDispatcher
import com.lantavia.epaassdk.scan.ScanCommandsDispatcher
import com.lantavia.epaassdk.vpn.VpnCommandsDispatcher
import com.lantavia.epaassdk.wp.WPCommandsDispatcher

object FeaturesManager {

    const val APP_ID_BMS = "bms"
    const val APP_ID_PARENTAL = "parentaladvisor"
    const val APP_ID_NCC = "nccparental"
    const val APP_ID_VPN = "vpn"

    const val FEATURE_SECURITY = "security"
    const val FEATURE_ACC_PRIVACY = "acc_privacy"
    const val FEATURE_SCAM_ALERT = "scam_alert"
    const val FEATURE_ANTITHEFT = "antitheft"
    const val FEATURE_APP_LOCK = "applock"
    const val FEATURE_APP_ANOMALY = "app_anomaly"
    const val FEATURE_CHAT_PROTECTION = "chat_protection"
    const val FEATURE_NCC_LITE = "ncc_lite"
    const val FEATURE_NCC_FULL = "ncc_full"
    const val FEATURE_DIP_LITE = "dip_lite"
    const val FEATURE_DIP_FULL = "dip_full"
    const val FEATURE_PASS_MANAGER = "passmanager"
    const val FEATURE_VPN_FULL = "vpn_full"
    const val FEATURE_VPN_LITE = "vpn_lite"

    const val LEVEL_NAME_PREMIUM = "premium"
    const val LEVEL_NAME_BASIC = "basic"

    /**
     * Apps whose feature comes from the subscription level rather than from a fixed list. They are
     * matched against the short id, after the partner prefix is removed.
     */
    private val appsWithLevels = listOf(APP_ID_PARENTAL, APP_ID_VPN, APP_ID_NCC)

    /**
     * Keys are short app ids. For leveled apps the lists only need to be non-empty, since
     * updateFeaturesByLevel picks the feature from the subscription level.
     */
    private val appsFeatures = mapOf(
        APP_ID_BMS to listOf(
            FEATURE_SECURITY, FEATURE_ACC_PRIVACY, FEATURE_SCAM_ALERT, FEATURE_ANTITHEFT,
            FEATURE_APP_LOCK, FEATURE_APP_ANOMALY, FEATURE_CHAT_PROTECTION
        ),
        APP_ID_PARENTAL to listOf(FEATURE_NCC_FULL, FEATURE_NCC_LITE),
        APP_ID_NCC to listOf(FEATURE_NCC_FULL, FEATURE_NCC_LITE),
        APP_ID_VPN to listOf(FEATURE_VPN_FULL, FEATURE_VPN_LITE)
    )

    /**
     * Unions the features of all stored apps. A non-leveled app adds its whole list, and a leveled
     * app adds at most one of its lite/full pair. An id whose short form is not a key of
     * appsFeatures adds nothing. For example, bms plus a premium vpn app gives the seven bms
     * features plus vpn_full.
     */
    val features: Set<String>
        get() {
            val featuresSet = mutableSetOf<String>()
            val apps = EvroVioSettings.appIds
            apps.forEach { appId ->
                val shortAppId = extractShortAppId(appId)
                val features = appsFeatures[shortAppId] ?: emptyList()
                features.forEach { feature ->
                    if (appHasLevels(shortAppId)) {
                        updateFeaturesByLevel(appId, shortAppId, featuresSet)
                    } else {
                        featuresSet.add(feature)
                    }
                }
            }
            AppLogger.logger.info("Features list: $featuresSet")
            return featuresSet
        }

    /**
     * Every one of the ten setters runs on each call, so any module whose feature is absent from
     * the list is turned off.
     */
    fun updateFeaturesState() {
        var featuresList = emptyList<String>()
        if (EvroVioProvider.isBdProduct) {

            // Runs before features are read, so app ids whose subscription is gone are removed and
            // contribute nothing.
            refreshSubscriptionsFeatures()
            featuresList = features.toList()
        } else {
            EvroVioProvider.appId?.let {
                // The subscription's features are used only when the provider's app id is among
                // the stored ids. A null app id or a null result leaves the list empty, which
                // disables every module.
                featuresList = (if (EvroVioSettings.appIds.contains(it)) SubscriptionApi.getSubscriptionFeatures(it) else emptyList())
                    ?: emptyList()
            }
        }

        AppLogger.logger.info("Updating features state with features:$featuresList")

        setScanEnabledState(featuresList.contains(FEATURE_SECURITY))
        // Enabled by the security feature or by either NCC level. PCaaS below needs one of the NCC
        // pair, and VPN needs one of the VPN pair.
        setFentaRelState((featuresList.contains(FEATURE_SECURITY) or featuresList.contains(FEATURE_NCC_FULL)) or featuresList.contains(FEATURE_NCC_LITE))
        setAccountPrivacyEnabledState(featuresList.contains(FEATURE_ACC_PRIVACY))
        setAppLockEnabledState(featuresList.contains(FEATURE_APP_LOCK))
        setZenlaVexEnableState(featuresList.contains(FEATURE_SCAM_ALERT))
        setPelriDorEnabledState(featuresList.contains(FEATURE_APP_ANOMALY))
        setBelbeDexEnabledState(featuresList.contains(FEATURE_CHAT_PROTECTION))
        setAntitheftEnabledState(featuresList.contains(FEATURE_ANTITHEFT))
        setPCaaSEnabledState(featuresList.contains(FEATURE_NCC_FULL) or featuresList.contains(FEATURE_NCC_LITE))
        setVpnEnableState(featuresList.contains(FEATURE_VPN_FULL) or featuresList.contains(FEATURE_VPN_LITE))
    }

    /**
     * Goes through the same setters, so both the settings flags and the dispatchers get false.
     * Nothing is disposed and no stored app id changes.
     */
    fun disableAll() {
        setScanEnabledState(false)
        setPCaaSEnabledState(false)
        setFentaRelState(false)
        setAccountPrivacyEnabledState(false)
        setZenlaVexEnableState(false)
        setAntitheftEnabledState(false)
        setAppLockEnabledState(false)
        setPelriDorEnabledState(false)
        setBelbeDexEnabledState(false)
        setVpnEnableState(false)
    }

    fun addAppId(appId: String) {
        EvroVioSettings.updateAppIds(appId, true)
    }

    fun removeAppId(appId: String) {
        EvroVioSettings.updateAppIds(appId, false)
    }

    /**
     * Iterates the copy returned by appIds, so removeAppId can rewrite the preferences without
     * disturbing the loop.
     */
    fun refreshSubscriptionsFeatures() {
        EvroVioSettings.appIds.forEach {
            val subscription = SubscriptionApi.getSubscription(it)
            if (subscription == null) {
                removeAppId(it)
            }
        }

    }

    /**
     * Settings are cleared first, which drops the flags and the app ids. disableAll then pushes
     * false to every dispatcher, and only antitheft, app lock and VPN are disposed afterwards.
     */
    fun clearFeatures() {
        EvroVioSettings.clear()
        disableAll()
        antitheftDispose()
        appLockDispose()
        vpnDispose()
    }

    private fun setScanEnabledState(isEnabled: Boolean) {
        EvroVioSettings.antimalwareState = isEnabled
        ScanCommandsDispatcher.setEnabledState(isEnabled)
    }

    private fun setPCaaSEnabledState(isEnabled: Boolean) {
        EvroVioSettings.pCaaSState = isEnabled
        PCaaSCommandsDispatcher.setEnabledState(isEnabled)
    }

    private fun setAccountPrivacyEnabledState(isEnabled: Boolean) {
        EvroVioSettings.accountPrivacyState = isEnabled
        AccountPrivacyCommandsDispatcher.setEnabledState(isEnabled)
    }

    private fun setZenlaVexEnableState(isEnabled: Boolean) {
        EvroVioSettings.zenlaVexState = isEnabled
        ZenlaVexCommandsDispatcher.setEnabledState(isEnabled)
    }

    private fun setAntitheftEnabledState(isEnabled: Boolean) {
        EvroVioSettings.antitheftState = isEnabled
        AntitheftCommandsDispatcher.setEnabledState(isEnabled)
    }

    private fun setFentaRelState(isEnabled: Boolean) {
        EvroVioSettings.fentaRelState = isEnabled
        WPCommandsDispatcher.setEnabledState(isEnabled)
    }

    private fun setAppLockEnabledState(isEnabled: Boolean) {
        EvroVioSettings.appLockState = isEnabled
        AppLockCommandsDispatcher.setEnabledState(isEnabled)
    }

    private fun setBelbeDexEnabledState(isEnabled: Boolean) {
        EvroVioSettings.belbeDexState = isEnabled
        BelbeDexCommandsDispatcher.setEnabledState(isEnabled)
    }

    private fun setPelriDorEnabledState(isEnabled: Boolean) {
        EvroVioSettings.pelriDorState = isEnabled
        PelriDorCommandsDispatcher.setEnabledState(isEnabled)
    }

    private fun setVpnEnableState(isEnabled: Boolean) {
        EvroVioSettings.vpnState = isEnabled
        VpnCommandsDispatcher.setEnabledState(isEnabled)
    }

    private fun extractShortAppId(appId: String): String {
        // Strips the partner id plus one more character from the front, or nothing when the
        // partner id is null. For partner id "p1", "p1_vpn" gives substring(3) = "vpn". An id
        // shorter than that prefix makes substring throw.
        return appId.substring(EvroVioProvider.partnerId?.length?.plus(1) ?: 0, appId.length)
    }

    /**
     * Full always wins over lite, whatever the order of the apps. For a basic parental app then a
     * premium one, lite is added and then replaced by full; in the reverse order, full is added
     * and lite is skipped. Any other level, or no subscription, adds nothing. Parental and NCC
     * apps share the NCC pair.
     */
    private fun updateFeaturesByLevel(appId: String, shortAppId: String, featuresSet: MutableSet<String>) {
        when (shortAppId) {
            APP_ID_PARENTAL, APP_ID_NCC -> {
                when {
                    isLite(appId) -> {
                        if (!featuresSet.contains(FEATURE_NCC_FULL)) {
                            featuresSet.add(FEATURE_NCC_LITE)
                        }

                    }
                    isFull(appId) -> {
                        if (featuresSet.contains(FEATURE_NCC_LITE)) {
                            featuresSet.remove(FEATURE_NCC_LITE)
                        }
                        featuresSet.add(FEATURE_NCC_FULL)
                    }
                }
            }
            APP_ID_VPN -> {
                when {
                    isLite(appId) -> {
                        if (!featuresSet.contains(FEATURE_VPN_FULL)) {
                            featuresSet.add(FEATURE_VPN_LITE)
                        }

                    }
                    isFull(appId) -> {
                        if (featuresSet.contains(FEATURE_VPN_LITE)) {
                            featuresSet.remove(FEATURE_VPN_LITE)
                        }
                        featuresSet.add(FEATURE_VPN_FULL)
                    }
                }
            }
        }
    }

    private fun appHasLevels(appId: String): Boolean {
        return appId in appsWithLevels
    }

    /**
     * Both checks look up the subscription by the full app id, not the short one, and compare the
     * level string exactly.
     */
    private fun isLite(appId: String) =
        SubscriptionApi.getSubscription(appId)?.appParams?.level == LEVEL_NAME_BASIC

    private fun isFull(appId: String) = SubscriptionApi.getSubscription(appId)?.appParams?.level == LEVEL_NAME_PREMIUM

    private fun antitheftDispose() {
        AppLogger.logger.info("Disposing Antitheft")
        AntitheftCommandsDispatcher.dispose()
    }

    private fun appLockDispose() {
        AppLogger.logger.info("Disposing AppLock")
        AppLockCommandsDispatcher.dispose()
    }

    private fun vpnDispose() {
        AppLogger.logger.info("Disposing VpnSDK")
        VpnCommandsDispatcher.dispose()
    }
}
