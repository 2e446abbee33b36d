package com.lantavia.epaassdk.antitheft

import logging.AppLogger

import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.SmartCacheManager
import com.lantavia.epaassdk.core.StartSDKManager

/**
 * Used to manage the passing of commands to the Antitheft module
 * It also provides mechanisms to Register and Unregister the interface providing the actual functionality to
 * be performed
 */
object AntitheftCommandsDispatcher {
    private var mAntitheftCommandListener: AntitheftCommandsListener? = null
    /**
     * Commands and the enable state sent before a listener registers are held here and replayed on
     * registration.
     */
    private val cacheInfo: SmartCacheManager.ModuleInfo = SmartCacheManager.get(SmartCacheManager.Module.Antitheft)
    const val ANTITHEFT_SDK_ACTION = "com.lantavia.antitheft.sdk.SEND_COMMAND"

    /**
     * Dispose ANTITHEFT module
     */
    fun dispose() {
        mAntitheftCommandListener?.dispose()
    }

    /**
     * Receives the commands dispatched to the Antitheft module
     */
    interface AntitheftCommandsListener {
        fun sendCommand(cmd: ANTITHEFT<*>)
        fun dispose()
        fun setATEnableState(isEnabled: Boolean)
    }

    /**
     * Helper function used to start the Antitheft module
     */
    fun startAntitheftSDK(): Boolean = StartSDKManager.startSDK(ANTITHEFT_SDK_ACTION)

    /**
     * Used by the Antitheft module to register itself to this class and receive the commands,
     * including the ones cached while no listener was registered
     */
    fun registerCommandsListener(listener: AntitheftCommandsListener) {
        AppLogger.info("Antitheft Module Registered")
        mAntitheftCommandListener = listener

        // Cached commands are replayed in the order they were added, before the enable state.
        cacheInfo.getCommands<ANTITHEFT<*>>().forEach{ cmd ->
            mAntitheftCommandListener?.sendCommand(cmd)
        }
        // The enable state is replayed only if one was cached, so a listener is not given a
        // default value.
        if(cacheInfo.enableState.valid()) {
            mAntitheftCommandListener?.setATEnableState(cacheInfo.enableState.state())
        }

        // The cache is cleared after replay so the next listener does not receive the same
        // commands again.
        cacheInfo.clear()
    }

    /**
     * Used by the Antitheft module to unregister itself from this class
     */
    fun unregisterCommandsListener() {
        AppLogger.info("Antitheft Module Unregistered")
        mAntitheftCommandListener = null
    }

    /**
     *  Sends a command to the Antitheft module, starting it if needed.
     *  The command is cached while no listener is registered.
     */
    fun sendCommand(cmd: ANTITHEFT<*>) {
        // The module is started only when no listener is registered. A successful start does not
        // register one right away, so the command is cached below.
        if(mAntitheftCommandListener == null && !startAntitheftSDK()) {
            AppLogger.e("Could not start sendCommand - startAntitheftSDK")
            cmd.cmdCallback.invoke(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context))
            return
        }

        // If no listener is registered, the command is cached and delivered once
        // registerCommandsListener runs.
        mAntitheftCommandListener?.sendCommand(cmd) ?: run {
            cacheInfo.add(cmd)
            AppLogger.e("AT Listener is null. Could not send command:$cmd")
        }
    }

    /**
     * Used to start the Antitheft module if needed and set the ANTITHEFT enable state
     */
    fun setEnabledState(isEnabled: Boolean) {
        // As in sendCommand, a failed start returns here, so the state is not cached.
        if(mAntitheftCommandListener == null && !startAntitheftSDK()) {
            AppLogger.e("Could not start setEnabledState - startAntitheftSDK")
            return
        }

        // Only the latest state is kept while the module is starting, so later calls overwrite
        // earlier ones.
        mAntitheftCommandListener?.setATEnableState(isEnabled) ?: run {
            cacheInfo.setState(isEnabled)
            AppLogger.e("Could not set enable state. AT not initialized")
        }
    }
}
