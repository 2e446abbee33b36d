/*
 * Routes app lock commands and the enabled state to one registered listener, trying to start the
 * SDK when none is registered. After the start attempt the listener is checked again. If it is
 * still missing, the enabled state and commands from a successful start are kept in the AppLock
 * module cache. Registering a listener replays the cached commands, then the cached state, and
 * clears the cache. Unregistering only drops the reference, so later calls try to start the SDK
 * again.
 */
package com.lantavia.epaassdk.applock

import logging.AppLogger
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.SmartCacheManager
import com.lantavia.epaassdk.core.StartSDKManager

object AppLockCommandsDispatcher {
    private var mAppLockCommandListener: AppLockCommandsListener? = null
    /**
     * Looked up once when the object is initialized and shared by every method below.
     */
    private val cacheInfo: SmartCacheManager.ModuleInfo = SmartCacheManager.get(SmartCacheManager.Module.AppLock)

    /**
     * Disposes the registered listener
     */
    fun dispose() {
        // Leaves the reference set; unregisterCommandsListener is what clears it.
        mAppLockCommandListener?.dispose()
    }

    fun registerCommandsListener(listener: AppLockCommandsListener) {
        mAppLockCommandListener = listener
        // send outstanding messages
        cacheInfo.getCommands<APP_LOCK<*>>().forEach { mAppLockCommandListener?.sendCommand(it) }
        // State is replayed only if one was cached, and always after the commands.
        if (cacheInfo.enableState.hasValue()) {
            mAppLockCommandListener?.setEnabledState(cacheInfo.enableState.value())
        }
        // Cleared after replay so a later registration does not resend the same commands or state.
        cacheInfo.clear()
    }

    /**
     * Sends command to the dispatcher.
     *
     * @param cmd A [APP_LOCK] command
     */
    fun sendCommand(cmd: APP_LOCK<*>) {
        // Without a listener, start the SDK first; on start failure the caller gets an error
        // callback and the command is not cached.
        if (mAppLockCommandListener == null) {
            if (!startAppLockSDK()) {
                cmd.cmdCallback(
                    EvroVioResponse.Error(
                        EvroVioResponseError.InvalidConfiguration.Context
                    )
                )
                return
            }
        }
        // Checked again because starting the SDK does not itself assign the listener here; a
        // still-null listener means the command is cached for replay.
        if (mAppLockCommandListener != null) {
            mAppLockCommandListener?.sendCommand(cmd)
        } else {
            cacheInfo.add(cmd)
            AppLogger.e("Could not send app lock command. Not initialized")
        }
    }

    fun setEnabledState(isEnabled: Boolean) {
        if (mAppLockCommandListener == null) {
            if (!startAppLockSDK()) {
                AppLogger.e("Could not start AppLockSDK")
            }
        }
        // Unlike sendCommand, a failed start does not stop this; the state is still cached below.
        if (mAppLockCommandListener != null) {
            mAppLockCommandListener?.setEnabledState(isEnabled)
        } else {
            cacheInfo.setState(isEnabled)
            AppLogger.e("Could set app lock enabled state. Not initialized")
        }
    }

    fun unregisterCommandsListener() {
        mAppLockCommandListener = null
    }

    /**
     * starts the SDK
     */
    fun startAppLockSDK(): Boolean {
        return StartSDKManager.startSDK(APP_LOCK_SDK_ACTION)
    }

    /**
     * Our SDK consumer interface for app lock commands
     */
    interface AppLockCommandsListener {
        fun sendCommand(cmd: APP_LOCK<*>)
        fun dispose()
        fun setEnabledState(isEnabled: Boolean)
    }

    /**
     * Passed to StartSDKManager.startSDK by startAppLockSDK.
     */
    const val APP_LOCK_SDK_ACTION: String = "com.lantavia.applock.sdk.SEND_COMMAND"
}
