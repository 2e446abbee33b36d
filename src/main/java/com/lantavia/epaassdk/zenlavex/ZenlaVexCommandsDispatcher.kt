/*
 * Routes ZenlaVex commands and enable-state changes to a single registered listener, and buffers
 * them in a module cache while none is registered. When no listener exists, each call first tries
 * to start the SDK through StartSDKManager. A failed start ends the call, and only commands get an
 * error callback. When a listener registers, it receives every cached command and, if flagged, the
 * last enable state, after which the cache is cleared.
 */
package com.lantavia.epaassdk.zenlavex

import logging.AppLogger
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.SmartCacheManager
import com.lantavia.epaassdk.core.StartSDKManager

object ZenlaVexCommandsDispatcher {
    const val SCAM_ALERT_SDK_ACTION = "com.lantavia.zenlavex.sdk.SEND_COMMAND"
    /**
     * Only registerCommandsListener locks on this, so only replay and clearing are serialized.
     */
    private val mutex = Object()
    private val cacheInfo = SmartCacheManager.get(SmartCacheManager.Module.ZenlaVex)
    private var mZenlaVexCommandListener: ZenlaVexCommandsListener? = null

    interface ZenlaVexCommandsListener {
        fun sendCommand(cmd: SCAM_ALERT<*>)
        fun setEnableState(isEnabled: Boolean)
    }

    /**
     * If no listener exists and the start attempt fails, the callback gets an InvalidConfiguration
     * error and the command is not cached.
     */
    fun sendCommand(cmd: SCAM_ALERT<*>) {
        if (mZenlaVexCommandListener == null && !startZenlaVexSDK()) {
            AppLogger.instance.error("Could not sendCommand - startZenlaVexSDK")
            cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context))
            return
        }

        // A successful start does not itself set the listener, so the command waits in the cache
        // until registerCommandsListener replays it.
        mZenlaVexCommandListener?.sendCommand(cmd) ?: run {
            cacheInfo.add(cmd)
            AppLogger.instance.error("ZenlaVex not initialized. Could not send command:${cmd}")
        }
    }

    /**
     * As in sendCommand, a failed start returns here and nothing is cached.
     */
    fun setEnabledState(isEnabled: Boolean) {
        if (mZenlaVexCommandListener == null && !startZenlaVexSDK()) {
            AppLogger.instance.error("Could not setEnabledState - ZenlaVexSDK")
            return
        }
        mZenlaVexCommandListener?.setEnableState(isEnabled) ?: run {
            // The stored state is replayed from enableState.lastState only when
            // enableState.shouldSend is set.
            cacheInfo.setState(isEnabled)
            AppLogger.instance.error("Could not enable Scam Alert. Not intialized")
        }
    }

    /**
     * Returns StartSDKManager's Boolean result for this module's action, and callers treat false
     * as a failed start.
     */
    fun startZenlaVexSDK() = StartSDKManager.startSDK(SCAM_ALERT_SDK_ACTION)


    fun registerCommandsListener(listener: ZenlaVexCommandsListener) {
        synchronized(mutex) {
            AppLogger.instance.info("ZenlaVex registered")
            mZenlaVexCommandListener = listener

            // Cached commands are replayed before the enable state.
            for (alert in cacheInfo.getCommands<SCAM_ALERT<*>>()) {
                mZenlaVexCommandListener?.sendCommand(alert)
            }
            if (cacheInfo.enableState.shouldSend) {
                mZenlaVexCommandListener?.setEnableState(cacheInfo.enableState.lastState)
            }
            // Clearing after replay stops a later registration from resending the same entries.
            cacheInfo.clear()
        }
    }

    fun unregisterCommandsListener() {
        AppLogger.instance.info("ZenlaVex unregistered")
        // Later calls will try a fresh start and cache again until another listener registers.
        mZenlaVexCommandListener = null
    }
}
