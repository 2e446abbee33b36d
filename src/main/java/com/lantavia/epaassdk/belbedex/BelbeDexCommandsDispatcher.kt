/*
 * Routes chat protection commands and the enabled state to the one registered listener, and tries
 * to start the SDK through StartSDKManager when no listener is registered. Commands and state that
 * arrive with no listener are kept in the BelbeDex cache. When a listener registers, they are
 * delivered to it and the cache is cleared. Registering replaces any earlier listener.
 * Unregistering drops it, so later calls go back to the start-then-cache path.
 */
package com.lantavia.epaassdk.belbedex

import logging.AppLogger
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.SmartCacheManager
import com.lantavia.epaassdk.core.StartSDKManager

internal object BelbeDexCommandsDispatcher {
    /**
     * Cache shared by sendCommand, setEnabledState and registration; it holds pending commands and
     * the pending enabled state.
     */
    private val cacheInfo = SmartCacheManager.get(SmartCacheManager.Module.BelbeDex)

    const val CHAT_PROTECTION_SDK_ACTION = "com.lantavia.belbedex.sdk.SEND_COMMAND"
    /**
     * Null means no listener, which sends both public calls down the start-and-cache path.
     */
    private var mBelbeDexCommandsListener: BelbeDexCommandsListener? = null

    interface BelbeDexCommandsListener {
        fun sendCommand(cmd: CHAT_PROTECTION<*>)
        fun setEnabledState(isEnabled: Boolean)
    }

    private fun startBelbeDexSDK(): Boolean {
        return StartSDKManager.startSDK(CHAT_PROTECTION_SDK_ACTION)
    }

    fun registerCommandsListener(listener: BelbeDexCommandsListener) {
        mBelbeDexCommandsListener = listener
        // Deliver what was cached while no listener was registered
        cacheInfo.getCommands<CHAT_PROTECTION<*>>().forEach {
            mBelbeDexCommandsListener?.sendCommand(it)
        }
        // The enabled state is delivered only when the cache marks it as pending, so a
        // registration with nothing stored leaves the listener's state alone.
        if (cacheInfo.enableState.shouldSend) mBelbeDexCommandsListener?.setEnabledState(
            cacheInfo.enableState.lastState
        )
        // Clearing after delivery keeps the same commands and state from being delivered again on
        // the next registration.
        cacheInfo.clear()
    }

    /**
     * With no listener, this tries to start the SDK. If the start fails, the callback gets an
     * error and the command is not cached.
     */
    fun sendCommand(cmd: CHAT_PROTECTION<*>) {
        if (mBelbeDexCommandsListener == null) {
            if (!startBelbeDexSDK()) {
                cmd.cmdCallback.invoke(
                    EvroVioResponse.Error(
                        EvroVioResponseError.InvalidConfiguration.Context
                    )
                )
                return
            }
        }
        // This also covers a start that succeeds while no listener is registered yet: the command
        // is cached and delivered when registerCommandsListener runs.
        mBelbeDexCommandsListener?.sendCommand(cmd) ?: run {
            cacheInfo.add(cmd)
            AppLogger.error("Could not send chat protection command. Not initialized")
        }
    }

    fun setEnabledState(isEnabled: Boolean) {
        if (mBelbeDexCommandsListener == null) {
            // Unlike sendCommand, a failed start is only logged, and the state still falls through
            // to be cached below.
            if (!startBelbeDexSDK()) AppLogger.error("Could not start BelbeDex SDK")
        }

        mBelbeDexCommandsListener?.setEnabledState(isEnabled) ?: run {
            cacheInfo.setState(isEnabled)
            AppLogger.error("Could not set chat protection enabled state. Not initialized")
        }
    }

    fun unregisterCommandsListener() {
        mBelbeDexCommandsListener = null
    }
}
