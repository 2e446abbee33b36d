package com.lantavia.epaassdk.core

import android.content.Context
import app.connect.ConnectHelper

/**
 * Holds what the SDK was initialized with, for every module to read. The values stay null until
 * setData runs; config may be set on its own before that.
 */
object EvroVioProvider {
    @JvmField
    var context: Context? = null

    @JvmField
    var config: EvroVioConfig? = null

    /**
     * The full app id, partner id and app id joined by a dot, e.g. "p1.app".
     */
    @JvmField
    var appId: String? = null

    @JvmField
    var partnerId: String? = null

    @JvmField
    var senderId: String? = null

    @JvmField
    var nimbusClientId: String? = null

    /**
     * The device id known to the connect cloud; null while connect is not set up.
     */
    val deviceId: String?
        @JvmName("deviceId") get() = ConnectHelper.getUniqueIdOrNull()

    /**
     * True when the app id, without its partner prefix, is one of the apps whose features
     * FeaturesManager knows (its APP_ID_* values); their features then come from the stored
     * subscriptions rather than from a query for this app id alone.
     */
    val isBdProduct: Boolean
        get() {
            val fullAppId = appId ?: return false
            val shortAppId = fullAppId.substring(partnerId?.length?.plus(1) ?: 0)
            return shortAppId in listOf("bms", "parentaladvisor", "nccparental", "vpn")
        }

    fun setData(
        context: Context,
        partnerId: String,
        appId: String,
        senderId: String,
        nimbusClientId: String
    ) {
        this.context = context
        this.partnerId = partnerId
        this.appId = appId
        this.senderId = senderId
        this.nimbusClientId = nimbusClientId
    }

    fun getContext(): Context? = context

    fun getConfig(): EvroVioConfig? = config

    fun getAppId(): String? = appId

    fun getPartnerId(): String? = partnerId

    fun getSenderId(): String? = senderId

    fun getNimbusClientId(): String? = nimbusClientId

    fun getDeviceId(): String? = deviceId
}
