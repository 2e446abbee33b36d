/*
 * Sends web-protection commands, the enable state and traffic-observer settings to one registered
 * listener, and calls StartSDKManager.startSDK with the action string whenever no listener is set.
 * Commands and the enable state that arrive after a successful start but before a listener
 * registers are stored in the FentaRel module cache. registerCommandsListener replays that cache
 * and then clears it. Start-protection commands take a detour: they are sent or cached only inside
 * the VPN dispatcher's tunnel-change callback, on a background coroutine. Replay, enable-state
 * delivery and start-command delivery all lock on the object itself.
 */
package com.lantavia.epaassdk.wp

import logging.AppLogger

import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.SmartCacheManager
import com.lantavia.epaassdk.core.StartSDKManager
import com.lantavia.epaassdk.vpn.VpnCommandsDispatcher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object WPCommandsDispatcher{
    private var mWPCommandListener: WPCommandsListener? = null
    /**
     * Holds the commands and last enable state that arrive while no listener is set, until
     * registration drains it.
     */
    private val cacheInfo: SmartCacheManager.ModuleInfo = SmartCacheManager.get(SmartCacheManager.Module.FentaRel)
    const val WP_SDK_ACTION = "com.lantavia.ids.SEND_COMMAND"

    interface WPCommandsListener {
        fun sendCommand(cmd: WEB_PROTECTION<*>)
        fun setEnableState(isEnabled: Boolean)
        fun setTrafficObserverState(
            enable: Boolean,
            featureRequest: Boolean,
            productId: String?,
            whitelistId: String?,
            metadata: String?,
            observer: ITrafficObserver?,
            openCloseTrafficObserver: IOpenCloseTrafficObserver?
        )
        fun dispose()
        fun clearDnsCache()
        fun notifyTunnelChange(callback: (state: Boolean) -> Unit)
    }

    /**
     * With no listener the callback gets false at once; otherwise the listener decides when and
     * with what it is invoked.
     */
    fun notifyWPForTunnelChange(cmdCallback: (state: Boolean) -> Unit){
        if (mWPCommandListener == null) {
            cmdCallback.invoke(false)
        } else {
            startFentaRel()
            mWPCommandListener?.notifyTunnelChange(cmdCallback)
        }
    }

    /**
     * Returning true tells callers the command is already handled. If the listener is gone by the
     * time the VPN callback runs, the command is cached instead.
     */
    private fun checkForStartCmd(cmd: WEB_PROTECTION<*>): Boolean {
        if(cmd is WEB_PROTECTION.CMD_START_PROTECTION){
            // The start command is only forwarded once the VPN has handled the tunnel change
            VpnCommandsDispatcher.notifyVPNForTunnelChange {
                CoroutineScope(Dispatchers.Default).launch {
                    synchronized(WPCommandsDispatcher) {
                        mWPCommandListener?.sendCommand(cmd) ?: cacheInfo.add(cmd)
                    }
                }
            }
            return true
        }
        return false
    }

    fun sendCommand(cmd: WEB_PROTECTION<*>) {
        // A failed start reports an error through the command callback and the command is not
        // cached.
        if (mWPCommandListener == null && !startFentaRel()) {
            AppLogger.error("Could not sendCommand - startFentaRel")
            cmd.cmdCallback.invoke(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context))
            return
        }

        // Non-start commands go straight to the listener. If startFentaRel succeeded but no
        // listener has registered yet, the command waits in the cache for replay.
        if(!checkForStartCmd(cmd)) {
            mWPCommandListener?.sendCommand(cmd) ?: run {
                cacheInfo.add(cmd)
                AppLogger.error("WP not initialized. Could not send command:$cmd")
            }
        }
    }

    fun setEnabledState(isEnabled: Boolean) {
        // The start attempt and delivery both run on Dispatchers.Default, so the caller gets no
        // result, and this state may land after calls made later.
        CoroutineScope(Dispatchers.Default).launch {
            if (mWPCommandListener == null && !startFentaRel()) {
                AppLogger.error("Could not setEnabledState - startFentaRel")
                return@launch
            }

            synchronized(WPCommandsDispatcher) {
                mWPCommandListener?.setEnableState(isEnabled) ?: run {
                    // Registration resends this stored state when enableState.shouldSend is set.
                    cacheInfo.setState(isEnabled)
                    AppLogger.error("Could not enable FentaRel. Not initialized")
                }
            }
        }
    }

    fun clearDnsCache() {
        mWPCommandListener?.clearDnsCache()
    }

    /**
     * Returns false only when no listener exists and the SDK start fails. Nothing is cached here,
     * so a start that succeeds without a listener drops the call yet returns true.
     */
    fun enableTrafficObserver(
        enable: Boolean = false,
        featureRequest: Boolean = false,
        productId: String? = null,
        whitelistId: String? = EvroVioProvider.config?.fentaRel?.whitelistId,
        metadata: String? = null,
        observer: ITrafficObserver? = null,
        openCloseTrafficObserver: IOpenCloseTrafficObserver? = null
    ): Boolean {
        if (mWPCommandListener == null && !startFentaRel()) {
            AppLogger.error("Could not enableTrafficObserver - startFentaRel")
            return false
        }
        mWPCommandListener?.setTrafficObserverState(
            enable,
            featureRequest,
            productId,
            if (featureRequest) EvroVioProvider.config?.parentalControl?.whitelistId else whitelistId,
            metadata,
            observer,
            openCloseTrafficObserver
        )
        return true
    }

    fun startFentaRel() = StartSDKManager.startSDK(WP_SDK_ACTION)

    fun dispose() {
        mWPCommandListener?.dispose()
    }

    fun registerCommandsListener(listener: WPCommandsListener) {
        AppLogger.info("Web Protection registered")
        // setEnabledState and start-command delivery use the same lock, so they either cache
        // before this replay or see the new listener.
        synchronized(this) {
            mWPCommandListener = listener

            cacheInfo.getCommands<WEB_PROTECTION<*>>().forEach {
                // Cached start commands go back through the VPN tunnel-change path rather than
                // straight to the listener.
                if(!checkForStartCmd(it)){
                    mWPCommandListener?.sendCommand(it)
                }
            }

            with(cacheInfo){
                if(enableState.shouldSend){
                    mWPCommandListener?.setEnableState(enableState.lastState)
                }
            }
            cacheInfo.clear()
        }
    }

    fun unregisterCommandsListener() {
        AppLogger.info("Web Protection unregistered")
        // Unlike registration this takes no lock. Afterwards, sends try startFentaRel again and
        // cache on success.
        mWPCommandListener = null
    }
}
