/*
 * Watches Android connectivity for networks that offer internet access and turns each system
 * callback into a message for a NetworkRequestHandler running on its own HandlerThread.
 * Availability, capability and loss events are merged into one delayed update. Link-property
 * changes also force that update and post the new link properties for immediate evaluation. The
 * handler is built before the callback is registered. stop() unregisters first and then drains and
 * quits the thread, after which every posting call does nothing because the handler is null.
 */
package com.lantavia.ids.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.HandlerThread
import android.os.Message
import java.util.concurrent.TimeUnit
import logging.AppLogger
import zenrivio.NetworkRequestHandler
import app.storage.BdUtils

class NetworkChangeMonitor(
    context: Context,
    networkListener: NetworkListener,
) : ConnectivityManager.NetworkCallback() {

    /**
     * Matches every network with the internet capability, so callbacks arrive for each such
     * network and not only for the default one.
     */
    private val request: NetworkRequest
    private var connectivityManager: ConnectivityManager
    @Volatile
    private var handlerThread: HandlerThread
    /**
     * Nullable so that release() can drop it; every use goes through ?. and becomes a no-op after
     * stop().
     */
    private var handler: NetworkRequestHandler? = null

    data class NetworkIcmpProperty(val network: Network, val isReachable: Boolean)

    /**
     * Payload of update messages; isAuto is always false for the messages built in this class.
     */
    data class HandlerObj(val isForceUpdate: Boolean, val isAuto: Boolean)

    /**
     * Payload of EVALUATE_INTERFACE_MSG; isAuto is false for every message built here.
     */
    data class NetworkLinkProperties(
        val network: Network,
        val linkProperties: LinkProperties,
        val isAuto: Boolean,
    )

    data class UnderlyingNetworks(
        val allNet: Set<Network>?,
        val ipv4Net: Set<NetworkIcmpProperty>,
        val ipv6Net: Set<NetworkIcmpProperty>,
        val useActive: Boolean,
        var isActiveNetworkMetered: Boolean,
        var lastUpdated: Long,
    ) {
        val isUseActive: Boolean
            get() = useActive

        fun getAllNetworks(): Set<Network>? = allNet

        fun getIpv4Networks(): Set<NetworkIcmpProperty> = ipv4Net

        fun getIpv6Networks(): Set<NetworkIcmpProperty> = ipv6Net
    }

   companion object {
        // Use Message.what to indicate their origin
        const val UPDATE_MSG = 1
        /**
         * Here FORCE_UPDATE_MSG is only removed, never sent; forcing travels as the HandlerObj
         * flag of an UPDATE_MSG instead.
         */
        const val FORCE_UPDATE_MSG = 2
        const val EVALUATE_INTERFACE_MSG = 3
    }

    interface NetworkListener {
        fun onNetworksChanged(networks: UnderlyingNetworks?)

        fun onNetworksLost()
    }

    init {
        request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        connectivityManager =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        handlerThread = HandlerThread(NetworkRequestHandler::class.simpleName)
        handlerThread.start()
        handler =
            NetworkRequestHandler(context, handlerThread.looper, networkListener)
        // The handler is made before registering, as the system may call back at once. A
        // registration failure is only logged; the handler thread keeps running, so the monitor
        // exists but receives no callbacks.
        try {
            this.connectivityManager.registerNetworkCallback(request, this)
        } catch (me: Exception) {
            AppLogger.warn("Exception while registering network callback ${me.message}")
        }
    }

    private fun buildHandleEvaluateInterfaceMsg(
        network: Network,
        linkProperties: LinkProperties,
        isAuto: Boolean,
    ): Message {
        val data = NetworkLinkProperties(
            network,
            linkProperties,
            isAuto
        )
        // Message.obtain() takes a message from the global pool; it belongs to the handler once
        // sent.
        val msg = Message.obtain()
        msg.what = EVALUATE_INTERFACE_MSG
        msg.obj = data
        return msg
    }

    private fun buildForceUpdateMsg(what: Int, isForceUpdate: Boolean): Message {
        val data = HandlerObj(isForceUpdate, false)
        val msg = Message.obtain()
        msg.what = what
        msg.obj = data
        return msg

    }

    /**
     * Pending messages are dropped before quitSafely(), which lets only messages already due
     * finish. The handler is cleared last so later callbacks post nothing.
     */
    private fun release() {
        handler?.removeCallbacksAndMessages(null)
        handlerThread.quitSafely()
        handler = null
    }

    /**
     * Debounces updates: any pending update, forced or not, is cancelled and one UPDATE_MSG is
     * queued 3000 ms out, carrying this call's flag. Example: onAvailable at t=0 s and
     * onCapabilitiesChanged at t=2 s yield a single message at t=5 s.
     */
    private fun scheduleUpdate(isForceUpdate: Boolean = false) {
        val msg = buildForceUpdateMsg(UPDATE_MSG, isForceUpdate)
        handler?.removeMessages(UPDATE_MSG, null)
        handler?.removeMessages(FORCE_UPDATE_MSG, null)
        handler?.sendMessageDelayed(msg, TimeUnit.SECONDS.toMillis(3))
    }

    /**
     * Unlike updates, this is sent at once; an evaluation still queued is replaced, so only the
     * latest link properties are evaluated.
     */
    private fun evaluateNetworkInterface(network: Network, linkProperties: LinkProperties) {
        val msg = buildHandleEvaluateInterfaceMsg(
            network,
            linkProperties, false
        )
        handler?.removeMessages(EVALUATE_INTERFACE_MSG, null)
        handler?.sendMessage(msg)
    }

    /**
     * Uses the same 3 s debounced path with the flag set, so a callback arriving before it fires
     * replaces it with that callback's flag.
     */
    fun forceUpdate() {
        AppLogger.info("new vpn is created force update the network")
        scheduleUpdate(true)
    }

    /**
     * Unregistering comes first so no callback posts to a handler being torn down; the monitor
     * cannot be restarted afterwards, as the thread has quit.
     */
    fun stop() {
        connectivityManager.unregisterNetworkCallback(this)
        release()
    }
    override
    fun onAvailable(network: Network) {
        if (BdUtils.DEBUG) {
            AppLogger.debug("onAvailable")
        }
        scheduleUpdate()
    }

    override
    fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {

        if (BdUtils.DEBUG) {
            AppLogger.debug("onCapabilitiesChanged")
        }
        scheduleUpdate()
    }

    override
    /**
     * One change yields both a forced, delayed update and an immediate interface evaluation.
     */
    fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {

        if (BdUtils.DEBUG) {
            AppLogger.debug("onLinkPropertiesChanged")
        }
        scheduleUpdate(true)
        evaluateNetworkInterface(network, linkProperties)
    }

    override
    /**
     * Loss is not reported directly; it takes the same debounced update path as the other events.
     */
    fun onLost(network: Network) {
        if (BdUtils.DEBUG) {
            AppLogger.debug("onLost")
        }
        scheduleUpdate()
    }
}
