/*
 * Internal facade that forwards subscription, account, feature, extension-id and DNS-cache
 * requests to SubscriptionApi, AccountApi, FeaturesManager, ConnectHelper and
 * WPCommandsDispatcher, keeping no state of its own. The only logic of its own is push
 * registration: each destination with an app id becomes a JSON object registered on the partner's
 * connect_mgmt topic through either PushHelper or DeviceSyncClient. Feature lookup merges two
 * sources into one ordered set.
 */
package com.lantavia.epaassdk.internals

import com.lantavia.epaassdk.cloudcomm.AccountApi
import com.lantavia.epaassdk.cloudcomm.AccountInfo
import com.lantavia.epaassdk.cloudcomm.SubscriptionApi
import com.lantavia.epaassdk.cloudcomm.SubscriptionInfo
import com.lantavia.epaassdk.core.EvroVioError
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.FeaturesManager
import com.lantavia.epaassdk.wp.WPCommandsDispatcher
import app.connect.ConnectHelper
import connect.events.DeviceSyncClient
import org.json.JSONObject
import app.push.PushHelper

internal object InternalEvroVio {

    fun checkSubscription(
        appId: String,
        subscriptionResponse: (response: EvroVioResponse<SubscriptionInfo, EvroVioError>) -> Unit
    ) {
        SubscriptionApi.checkSubscription(appId, subscriptionResponse)
    }

    fun getUserInfo(
        callback: (response: EvroVioResponse<AccountInfo, EvroVioError>) -> Unit,
        forced: Boolean = false
    ) {
        AccountApi.getAccountInfo(callback, forced)
    }

    /**
     * Unlike the two-argument overload, forwards a force flag and an optional service id to
     * SubscriptionApi.
     */
    fun checkSubscription(
        force: Boolean,
        appId: String,
        subscriptionResponse: (response: EvroVioResponse<SubscriptionInfo, EvroVioError>) -> Unit,
        serviceId: String? = null
    ) {
        SubscriptionApi.checkSubscription(force, appId, subscriptionResponse, serviceId)
    }

    fun funExtraPushRegisterMgmt(mutableList: List<PushDestination>) {
        val pushHelper = PushHelper(EvroVioProvider.getContext())
        val deviceSyncClient = DeviceSyncClient(EvroVioProvider.getContext())
        val senderId = EvroVioProvider.getSenderId().orEmpty()
        val partnerId = EvroVioProvider.getPartnerId().orEmpty()

        // Registration is skipped entirely unless both ids are non-empty; a null id counts as
        // empty via orEmpty.
        if (senderId.isNotEmpty() && partnerId.isNotEmpty()) {
            // topic: <partnerId>.connect_mgmt
            val connectMgmtTopic = "$partnerId.connect_mgmt"

            mutableList.forEach { destination ->

                if (destination.appId != null) {
                    val destinationJsonObject = JSONObject()
                    destinationJsonObject.put("app_id", destination.appId)
                    // a null or empty device id falls back to this device's unique id
                    destinationJsonObject.put("device_id",
                        if (destination.deviceId.isNullOrEmpty()) ConnectHelper.getUniqueIdOrNull() else destination.deviceId
                    )

                    // {appId:all, deviceId:all} goes through the push helper,
                    // any other destination through the device sync client

                    if (destination.appId == "all" && destination.deviceId == "all") {
                        pushHelper.register(senderId, connectMgmtTopic, destinationJsonObject, null)
                    } else {
                        // The "all" test uses the raw deviceId, so appId "all" with a null
                        // deviceId lands here, with device_id set to this device's unique id.
                        deviceSyncClient.registerDevice(senderId, connectMgmtTopic, destinationJsonObject, null)
                    }
                }
            }
        }
    }

    fun getExtId2(): String {
        return ConnectHelper.getConnectExtId()
    }

    fun getSubscription(appId: String): SubscriptionInfo? {
        return SubscriptionApi.getSubscription(appId)
    }

    /**
     * Returns a LinkedHashSet, so duplicates collapse and FeaturesManager features come first; no
     * current subscription adds nothing, e.g. [a, b] plus [b, c] gives {a, b, c}.
     */
    fun getSubscriptionFeatures(): Set<String> {

        // features from FeaturesManager plus those of the current subscription
        return linkedSetOf<String>().apply {
            addAll(FeaturesManager.features)
            addAll(SubscriptionApi.getSubscription()?.features ?: emptyList())

        }
    }

    fun wpClearDnsCache() {
        WPCommandsDispatcher.clearDnsCache()
    }
}
