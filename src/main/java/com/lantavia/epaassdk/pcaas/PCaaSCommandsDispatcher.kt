/*
 * Routes commands and the enable flag to one registered listener, starting the SDK when no
 * listener is set. If the start fails, sendCommand answers the command's callback with an
 * InvalidConfiguration error. If the start succeeds but no listener has registered yet, the item
 * is parked in cacheInfo. registerListener replays the cached commands, applies any cached flag,
 * then clears the cache.
 */
package com.lantavia.epaassdk.pcaas

import logging.AppLogger
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.SmartCacheManager
import com.lantavia.epaassdk.core.StartSDKManager

object PCaaSCommandsDispatcher {

    private val cacheInfo = SmartCacheManager.get(SmartCacheManager.Module.PCaaS)

    interface PCaaSCommandsListener {
        fun onSendCommand(command: PCAAS<*>)
        fun setEnableState(isEnabled: Boolean)
    }

    private var mPCaaSCommandsListener: PCaaSCommandsListener? = null
    const val PCCAS_SDK_ACTION = "com.lantavia.sdk.parentalcontrol.SEND_COMMAND"

    fun registerListener(listener: PCaaSCommandsListener) {
        AppLogger.f("PCAAS registered")
        mPCaaSCommandsListener = listener

        // Replays commands that were queued by sendCommand before this listener existed, ahead of
        // applying the enable flag.
        cacheInfo.getCommands<PCAAS<*>>().forEach { mPCaaSCommandsListener?.onSendCommand(it) }

        val state = cacheInfo.enableState

        // state.second marks whether a flag was cached and state.first holds its value, so an
        // empty cache leaves the listener's state untouched.
        if (state.second) {
            mPCaaSCommandsListener?.setEnableState(state.first)
        }

        cacheInfo.clear()
    }

    fun unregisterListener() {
        AppLogger.f("PCAAS unregisterListener")
        mPCaaSCommandsListener = null
    }

    fun sendCommand(command: PCAAS<*>) {
        if (mPCaaSCommandsListener == null && !startPCaaSSDK()) {
            AppLogger.e("Could not start sendCommand - PCaaS SDK")
            command.cmdCallback.invoke(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context))
            return
        }

        // The run block executes only when the listener is still null after startPCaaSSDK returned
        // true. The command then waits for registerListener.
        mPCaaSCommandsListener?.onSendCommand(command) ?: run {
            cacheInfo.add(command)
            AppLogger.e("PCaaS Not Initialized. Could not send command:$command")
        }
    }

    fun setEnabledState(isEnabled: Boolean) {
        if (mPCaaSCommandsListener == null && !startPCaaSSDK()) {
            AppLogger.e("Could not start setEnabledState - PCaaSSDK")
            return
        }

        mPCaaSCommandsListener?.setEnableState(isEnabled) ?: run {
            cacheInfo.setState(isEnabled)
            AppLogger.e("PCaaS not registered. Enable state not set")
        }
    }

    fun startPCaaSSDK(): Boolean {
        return StartSDKManager.startSDK(PCCAS_SDK_ACTION)
    }
}
