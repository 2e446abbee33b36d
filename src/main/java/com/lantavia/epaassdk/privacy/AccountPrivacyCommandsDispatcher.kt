/*
 * Routes account privacy commands and the enable state to one registered listener. When no
 * listener is registered, sendCommand and setEnabledState first try to start the module through
 * StartSDKManager. If the start succeeds but no listener has registered yet, the command or state
 * is kept in the Privacy SmartCacheManager entry. registerCommandsListener later replays the
 * cached commands, applies the cached state and clears the cache.
 */
package com.lantavia.epaassdk.privacy

import logging.AppLogger

import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.SmartCacheManager
import com.lantavia.epaassdk.core.StartSDKManager

internal object AccountPrivacyCommandsDispatcher {

    const val ACCOUNT_PRIVACY_SDK_ACTION = "com.lantavia.privacysdk.SEND_COMMAND"

    private var mAccountPrivacyCommandListener: AccountPrivacyCommandsListener? = null

    private val cacheInfo = SmartCacheManager[SmartCacheManager.Module.Privacy]

    /**
     * A new registration replaces any earlier listener, and cached commands are replayed in the
     * order getCommands returns them.
     */
    fun registerCommandsListener(listener: AccountPrivacyCommandsListener) {
        AppLogger.info("Account Privacy Registered")
        mAccountPrivacyCommandListener = listener

        cacheInfo.getCommands<ACCOUNT_PRIVACY<*>>().forEach {
            mAccountPrivacyCommandListener?.let { l -> l.sendCommand(it) }
        }

        // The cached state is pushed only when cacheInfo reports it as initialized, so a state
        // that was never set sends nothing.
        cacheInfo.enableState.run { if (isInitialized()) mAccountPrivacyCommandListener?.setEnableState(value) }

        // Clearing after the replay keeps the same cached command from reaching a later listener
        // again.
        cacheInfo.clear()
    }

    fun sendCommand(cmd: ACCOUNT_PRIVACY<*>) {
        if (mAccountPrivacyCommandListener == null) {
            if (!startAccountPrivacySDK()) {
                AppLogger.error("Could not start sendCommand - AccPrivacy")

                // On a failed start the caller gets an error and the command is not cached.
                cmd.cmdCallback(
                    EvroVioResponse.Error(
                        EvroVioResponseError.InvalidConfiguration.Context
                    )
                )
                return
            }
        }

        mAccountPrivacyCommandListener?.let {
            it.sendCommand(cmd)
        } ?: run {
            cacheInfo.add(cmd)

            AppLogger.error("AccPrivacy not initialized. Could not send command:$cmd")
        }
    }

    /**
     * As in sendCommand, a failed start returns early and the state is not cached.
     */
    fun setEnabledState(isEnabled: Boolean) {
        if (mAccountPrivacyCommandListener == null) {
            if (!startAccountPrivacySDK()) {
                AppLogger.error("Could not start setEnabledState - AccPrivacy")
                return
            }
        }
        mAccountPrivacyCommandListener?.let {
            it.setEnableState(isEnabled)
        } ?: run {
            cacheInfo.setState(isEnabled)

            AppLogger.error("AccPrivacy enable state not set. Not initialized")
        }
    }

    /**
     * True only reports that the start request succeeded; a listener may still be absent, which is
     * why callers fall back to the cache.
     */
    fun startAccountPrivacySDK(): Boolean {
        return StartSDKManager.startSDK(ACCOUNT_PRIVACY_SDK_ACTION)
    }

    interface AccountPrivacyCommandsListener {
        fun sendCommand(cmd: ACCOUNT_PRIVACY<*>)
        fun setEnableState(isEnabled: Boolean)
    }
}
