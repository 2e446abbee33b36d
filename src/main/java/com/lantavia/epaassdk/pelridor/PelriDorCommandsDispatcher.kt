/*
 * Routes APP_ANOMALY commands and the enabled flag to a single registered listener, and starts the
 * SDK on demand when no listener is registered. While no listener is present, commands and the
 * enabled value are cached in the PelriDor module of SmartCacheManager. Registering a listener
 * replays them and then empties the cache. Unregistering only drops the reference, so later calls
 * go back through the start-and-cache path.
 */
package com.lantavia.epaassdk.pelridor

import logging.AppLogger
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.SmartCacheManager
import com.lantavia.epaassdk.core.StartSDKManager

object PelriDorCommandsDispatcher {

    const val APP_ANOMALY_SDK_ACTION = "com.lantavia.pelridor.sdk.SEND_COMMAND"

    private var mPelriDorCommandsListener: PelriDorCommandsListener? = null

    private val cacheInfo = SmartCacheManager.get(SmartCacheManager.Module.PelriDor)

    fun registerCommandsListener(listener: PelriDorCommandsListener) {
        mPelriDorCommandsListener = listener
        // Replay commands and enabled state cached while no listener was registered
        cacheInfo.getCommands<APP_ANOMALY<*>>().forEach {
            mPelriDorCommandsListener?.sendCommand(it)
        }
        if (cacheInfo.enableState.hasValue()) {
            mPelriDorCommandsListener?.setEnabledState(cacheInfo.enableState.value())
        }

        // Cleared after the replay so that a later registration does not resend the same commands
        // or state.
        cacheInfo.clear()
    }

    fun unregisterCommandsListener() {
        mPelriDorCommandsListener = null
    }

    /**
     * With no listener, tries to start the SDK first; if that start fails the callback gets an
     * error and the command is not cached.
     */
    fun sendCommand(cmd: APP_ANOMALY<*>) {
        if (mPelriDorCommandsListener == null) {
            if (!startPelriDorSDK()) {
                cmd.cmdCallback.invoke(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context))
                return
            }
        }
        // A successful start can still leave the listener null at this point, so the command is
        // cached and replayed when registerCommandsListener runs.
        mPelriDorCommandsListener?.let {
            it.sendCommand(cmd)
        } ?: {
            cacheInfo.add(cmd)
            AppLogger.e("Could not send app anomaly command. Not initialized")
        }()
    }

    fun setEnabledState(isEnabled: Boolean) {
        if (mPelriDorCommandsListener == null) {
            // Unlike sendCommand, a failed start does not return early here, so the state is still
            // cached below.
            if (!startPelriDorSDK()) {
                AppLogger.e("Could not start PelriDorSDK")
            }
        }

        mPelriDorCommandsListener?.let {
            it.setEnabledState(isEnabled)
        } ?: {
            cacheInfo.setState(isEnabled)
            AppLogger.e("Could set app anomaly enabled state. Not initialized")
        }()
    }

    fun startPelriDorSDK(): Boolean = StartSDKManager.startSDK(APP_ANOMALY_SDK_ACTION)

    interface PelriDorCommandsListener {
        fun sendCommand(cmd: APP_ANOMALY<*>)
        fun setEnabledState(isEnabled: Boolean)
    }
}
