/*
 * Connects the SDK's chat protection command dispatcher to ChatProtectionManager. After
 * registerListener hands the listener to BelbeDexCommandsDispatcher, commands arrive through
 * sendCommand. dispatch then picks a handler by command subtype. Each handler gets a response from
 * the manager or settings, logs it with cmd.log and passes it to the command's callback. A
 * separate enabled-state path stores the flag in EvroVioSettings and then clears or tears down the
 * manager's state.
 */
package belbedex

import com.bd.android.shared.accessibility.BdAccessibilityService
import com.lantavia.epaassdk.belbedex.CHAT_PROTECTION
import com.lantavia.epaassdk.belbedex.BelbeDexCommandsDispatcher
import com.lantavia.epaassdk.belbedex.BelbeDexServiceStatus
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.EvroVioSettings
import app.belbedex.BelbeDexSettings
import protection.ChatProtectionManager

/**
 * Routes chat protection commands from the SDK dispatcher to [ChatProtectionManager]
 * and reports each response back through the command's callback.
 */
class BelbeDexHandler {
    /**
     * Once registered, carries commands and enabled-state changes from the dispatcher into this
     * handler.
     */
    private val listener = object : BelbeDexCommandsDispatcher.BelbeDexCommandsListener {
        override fun sendCommand(cmd: CHAT_PROTECTION<*>) {
            dispatch(cmd)
        }

        override fun setEnabledState(isEnabled: Boolean) {
            // The flag is written before the manager is touched, whichever way it changes.
            EvroVioSettings.belbeDexState = isEnabled

            // Enabling does not start protection; it only clears a started flag that is still set,
            // and start sets it again when a CMD_START arrives.
            if (isEnabled) {
                if (ChatProtectionManager.isStarted()) {
                    ChatProtectionManager.setStarted(false)
                }
            } else {
                // Disabling resets the manager and then stops it, in that order.
                ChatProtectionManager.reset()
                ChatProtectionManager.stop()
            }
        }
    }

    /**
     * Needed before the dispatcher can deliver anything here, since no other code in this class
     * registers the listener.
     */
    fun registerListener() {
        BelbeDexCommandsDispatcher.registerCommandsListener(listener)
    }

    fun addException(cmd: CHAT_PROTECTION.CMD_ADD_EXCEPTION) {
        // The response is logged inside also before callback.invoke runs, because the argument is
        // evaluated first; the other handlers follow the same pattern.
        cmd.callback.invoke(ChatProtectionManager.addException(cmd.url).also { response -> cmd.log(response) })
    }

    /**
     * Chooses the handler by the command's runtime subtype; each listed CHAT_PROTECTION case maps
     * to the method of matching name.
     */
    fun dispatch(cmd: CHAT_PROTECTION<*>) {
        when (cmd) {
            is CHAT_PROTECTION.CMD_IS_AVAILABLE -> isAvailable(cmd)
            is CHAT_PROTECTION.CMD_GET_MISSING_PERMISSIONS -> getMissingPermissions(cmd)
            is CHAT_PROTECTION.CMD_START -> start(cmd)
            is CHAT_PROTECTION.CMD_STOP -> stop(cmd)
            is CHAT_PROTECTION.CMD_GET_STATE -> getState(cmd)
            is CHAT_PROTECTION.CMD_IS_FEATURE_ON -> isFeatureOn(cmd)
            is CHAT_PROTECTION.CMD_ADD_EXCEPTION -> addException(cmd)
            is CHAT_PROTECTION.CMD_REMOVE_EXCEPTION -> removeException(cmd)
            is CHAT_PROTECTION.CMD_GET_EXCEPTIONS -> getExceptions(cmd)
            else -> {}
        }
    }

    fun getExceptions(cmd: CHAT_PROTECTION.CMD_GET_EXCEPTIONS) {
        cmd.callback.invoke(ChatProtectionManager.getExceptions().also { response -> cmd.log(response) })
    }

    fun getMissingPermissions(cmd: CHAT_PROTECTION.CMD_GET_MISSING_PERMISSIONS) {
        cmd.callback.invoke(ChatProtectionManager.missingPermissions.also { response -> cmd.log(response) })
    }

    fun getState(cmd: CHAT_PROTECTION.CMD_GET_STATE) {
        // With no SDK context the callback gets an InvalidConfiguration.Context error instead of a
        // status.
        EvroVioProvider.context?.also { context ->
            cmd.callback(
                when {
                    // Checks run in order: enabled plus an active accessibility service gives
                    // RUNNING, enabled alone gives ENABLED, and anything else, including
                    // accessibility on with the manager disabled, gives NOT_RUNNING.
                    ChatProtectionManager.isEnabled && BdAccessibilityService
                            .isServiceEnabled(context) -> EvroVioResponse.Success(BelbeDexServiceStatus.RUNNING)
                    ChatProtectionManager.isEnabled -> EvroVioResponse.Success(BelbeDexServiceStatus.ENABLED)
                    else -> EvroVioResponse.Success(BelbeDexServiceStatus.NOT_RUNNING)
                }.also { response -> cmd.log(response) })
        } ?: cmd.callback(
            EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context).also { response -> cmd.log(response) })
    }

    fun isAvailable(cmd: CHAT_PROTECTION.CMD_IS_AVAILABLE) {
        cmd.callback.invoke(ChatProtectionManager.isAvailable.also { response -> cmd.log(response) })
    }

    fun isFeatureOn(cmd: CHAT_PROTECTION.CMD_IS_FEATURE_ON) {
        EvroVioProvider.context?.also { context ->
            cmd.callback(EvroVioResponse.Success(BelbeDexSettings.getInstance(context).isFeatureOn).also { response -> cmd.log(response) })
        }
    }

    fun removeException(cmd: CHAT_PROTECTION.CMD_REMOVE_EXCEPTION) {
        cmd.callback.invoke(ChatProtectionManager.removeException(cmd.url).also { response -> cmd.log(response) })
    }

    fun start(cmd: CHAT_PROTECTION.CMD_START) {
        // Starting only sets the manager's started flag to true and forwards the manager's
        // response unchanged.
        cmd.callback.invoke(ChatProtectionManager.setStarted(true).also { response -> cmd.log(response) })
    }

    fun stop(cmd: CHAT_PROTECTION.CMD_STOP) {
        cmd.callback.invoke(ChatProtectionManager.stop().also { response -> cmd.log(response) })
    }
}
