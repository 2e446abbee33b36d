/*
 * Routes each command to its module dispatcher after checking login and the module's subscription
 * flag in EvroVioSettings. sendCommand calls canSendCommand first, and canSendCommand calls
 * ensureIsLoggedIn. If the account is not ready, a wrong-credentials event is dispatched, every
 * feature is disabled and false is returned. When logged in, FeaturesManager.updateFeaturesState
 * runs before the module flag is read. A false flag sends a NoSubscription server error to the
 * command's callback. getSubscriptionFeatures answers from the local feature set when isBdProduct
 * is set, and otherwise queries SubscriptionApi with the app id.
 */
package com.lantavia.epaassdk.core

import app.connect.ConnectHelper
import app.events.EventBridge
import logging.AppLogger
import com.lantavia.epaassdk.antitheft.ANTITHEFT
import com.lantavia.epaassdk.antitheft.AntitheftCommandsDispatcher
import com.lantavia.epaassdk.pelridor.APP_ANOMALY
import com.lantavia.epaassdk.pelridor.PelriDorCommandsDispatcher
import com.lantavia.epaassdk.applock.APP_LOCK
import com.lantavia.epaassdk.applock.AppLockCommandsDispatcher
import com.lantavia.epaassdk.belbedex.CHAT_PROTECTION
import com.lantavia.epaassdk.belbedex.BelbeDexCommandsDispatcher
import com.lantavia.epaassdk.cloudcomm.ACCOUNT
import com.lantavia.epaassdk.cloudcomm.SubscriptionApi
import com.lantavia.epaassdk.cloudcomm.WrongCredentialsReason
import com.lantavia.epaassdk.pcaas.PCAAS
import com.lantavia.epaassdk.pcaas.PCaaSCommandsDispatcher
import com.lantavia.epaassdk.privacy.ACCOUNT_PRIVACY
import com.lantavia.epaassdk.privacy.AccountPrivacyCommandsDispatcher
import com.lantavia.epaassdk.zenlavex.SCAM_ALERT
import com.lantavia.epaassdk.zenlavex.ZenlaVexCommandsDispatcher
import com.lantavia.epaassdk.scan.ANTIMALWARE
import com.lantavia.epaassdk.scan.ScanCommandsDispatcher
import com.lantavia.epaassdk.vpn.VPN
import com.lantavia.epaassdk.vpn.VpnCommandsDispatcher
import com.lantavia.epaassdk.wp.WEB_PROTECTION
import com.lantavia.epaassdk.wp.WPCommandsDispatcher

class SDKManagerImpl : SDKManager {

    /**
     * Returns true only when the account is ready and the flag for the command's module is true.
     * For the ten known command types, any false result has already sent an error to the command's
     * callback, so callers should not report it again.
     */
    override fun canSendCommand(cmd: Commands): Boolean {
        // The logout path runs for every failed login check, including command types that
        // ensureIsLoggedIn does not recognise, so one blocked command disables all features.
        if (!ensureIsLoggedIn(cmd)) {
            // User has logged out
            AppLogger.log("Not logged in. Disabling all")
            EventBridge.dispatchEvent(ACCOUNT.EVT_WRONG_CREDENTIALS(WrongCredentialsReason.LOGOUT))
            FeaturesManager.disableAll()
            return false
        }
        // This runs on every logged-in check, before any module flag is read below.
        FeaturesManager.updateFeaturesState()
        // apply returns the flag unchanged, so each branch yields the Boolean itself and the block
        // only sends the error. For example, a false antimalwareState sends
        // Error(Server(NoSubscription)) to the callback and returns false.
        return when (cmd) {
            is ANTIMALWARE<*> -> EvroVioSettings.antimalwareState.apply {
                if (!this) cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoSubscription)))
            }

            is WEB_PROTECTION<*> -> EvroVioSettings.fentaRelState.apply {
                // Web protection commands are checked against fentaRelState.
                if (!this) cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoSubscription)))
            }

            is ACCOUNT_PRIVACY<*> -> EvroVioSettings.accountPrivacyState.apply {
                if (!this) cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoSubscription)))
            }

            is ANTITHEFT<*> -> EvroVioSettings.antitheftState.apply {
                if (!this) cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoSubscription)))
            }

            is APP_LOCK<*> -> EvroVioSettings.appLockState.apply {
                if (!this) cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoSubscription)))
            }

            is SCAM_ALERT<*> -> EvroVioSettings.zenlaVexState.apply {
                // Scam alert commands read zenlaVexState, app anomaly commands read pelriDorState
                // and chat protection commands read belbeDexState.
                if (!this) cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoSubscription)))
            }

            is APP_ANOMALY<*> -> EvroVioSettings.pelriDorState.apply {
                if (!this) cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoSubscription)))
            }

            is PCAAS<*> -> EvroVioSettings.pCaaSState.apply {
                if (!this) cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoSubscription)))
            }

            is VPN<*> -> EvroVioSettings.vpnState.apply {
                if (!this) cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoSubscription)))
            }

            is CHAT_PROTECTION<*> -> EvroVioSettings.belbeDexState.apply {
                // A command outside these ten types falls to else and returns false without any
                // callback.
                if (!this) cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoSubscription)))
            }

            else -> false
        }
    }

    /**
     * Returns true as soon as ConnectHelper reports the account ready. Otherwise it always returns
     * false, and for the ten known types it first sends NotLoggedIn to the callback.
     */
    fun ensureIsLoggedIn(cmd: Commands): Boolean {
        if (ConnectHelper.isAccountReady()) return true
        // Unrecognised commands fall to else when not logged in, and their callback is never
        // invoked.
        when (cmd) {
            is APP_ANOMALY<*> -> {
                // NotLoggedIn is separate from the NoSubscription error that canSendCommand sends
                // later, so a callback can tell the two failures apart.
                cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))
                return false
            }

            is ANTIMALWARE<*> -> {
                cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))
                return false
            }

            is ANTITHEFT<*> -> {
                cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))
                return false
            }

            is PCAAS<*> -> {
                cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))
                return false
            }

            is WEB_PROTECTION<*> -> {
                cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))
                return false
            }

            is ACCOUNT_PRIVACY<*> -> {
                cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))
                return false
            }

            is APP_LOCK<*> -> {
                cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))
                return false
            }

            is SCAM_ALERT<*> -> {
                cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))
                return false
            }

            is VPN<*> -> {
                cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))
                return false
            }

            is CHAT_PROTECTION<*> -> {
                cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))
                return false
            }

            else -> return false
        }
    }

    /**
     * Both paths return a list of feature names. The caller gets a new list in either case and
     * never the live FeaturesManager collection.
     */
    override fun getSubscriptionFeatures(): List<String> {
        if (EvroVioProvider.isBdProduct) {
            return FeaturesManager.features.toList()
        }
        // A null appId yields an empty list without calling SubscriptionApi.
        return EvroVioProvider.appId?.let { SubscriptionApi.getSubscriptionFeatures(it) } ?: emptyList()
    }

    /**
     * Dispatch the command to the correct module, if the command can be sent
     */
    override fun sendCommand(cmd: Commands) {
        // Any callback error was already sent inside canSendCommand, so this branch only logs and
        // returns.
        if (!canSendCommand(cmd)) {
            AppLogger.log("Cannot send command: $cmd")
            return
        }
        // This is reached only after canSendCommand returned true. That happens only for the same
        // ten types listed here, so every command arriving here matches one branch.
        when (cmd) {
            is ANTIMALWARE<*> -> ScanCommandsDispatcher.sendCommand(cmd)
            is ANTITHEFT<*> -> AntitheftCommandsDispatcher.sendCommand(cmd)
            is WEB_PROTECTION<*> -> WPCommandsDispatcher.sendCommand(cmd)
            is ACCOUNT_PRIVACY<*> -> AccountPrivacyCommandsDispatcher.sendCommand(cmd)
            is APP_LOCK<*> -> AppLockCommandsDispatcher.sendCommand(cmd)
            is SCAM_ALERT<*> -> ZenlaVexCommandsDispatcher.sendCommand(cmd)
            is APP_ANOMALY<*> -> PelriDorCommandsDispatcher.sendCommand(cmd)
            is PCAAS<*> -> PCaaSCommandsDispatcher.sendCommand(cmd)
            is CHAT_PROTECTION<*> -> BelbeDexCommandsDispatcher.sendCommand(cmd)
            is VPN<*> -> VpnCommandsDispatcher.sendCommand(cmd)
        }
    }
}
