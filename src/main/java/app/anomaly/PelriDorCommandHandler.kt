/*
 * Takes app-anomaly commands from PelriDorCommandsDispatcher and answers each one through the
 * callback carried by that command. Commands arrive only after registerListener has handed the
 * listener to the dispatcher. sendCommand passes each command to dispatch, which picks a handler
 * by command type. Most handlers call one PelriDorApi method, log the response and then invoke the
 * callback. setEnabledState saves the on/off flag in EvroVioSettings, then starts PelriDorApi or
 * tears LambadaControl down.
 */
package app.anomaly

import pelridor.PelriDorApi
import pelridor.PelriDorSettings
import app.lambada.control.LambadaControl
import com.bd.android.shared.accessibility.BdAccessibilityService
import com.lantavia.epaassdk.pelridor.APP_ANOMALY
import com.lantavia.epaassdk.pelridor.PelriDorCommandsDispatcher
import com.lantavia.epaassdk.pelridor.PelriDorServiceStatus
import com.lantavia.epaassdk.pelridor.MandatoryPermissions
import com.lantavia.epaassdk.core.PelriDorError
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.EvroVioSettings

/**
 * Routes app-anomaly commands from the dispatcher to PelriDorApi and returns each result through
 * the command's own callback.
 */
class PelriDorCommandHandler {
    /**
     * Until this runs, the dispatcher has no listener, so no command reaches dispatch.
     */
    fun registerListener() {
        PelriDorCommandsDispatcher.registerCommandsListener(commandsListener)
    }

    /**
     * Set when the handler is constructed, so it already exists whenever registerListener reads
     * it.
     */
    private val commandsListener = object : PelriDorCommandsDispatcher.PelriDorCommandsListener {
        override fun sendCommand(cmd: APP_ANOMALY<*>) {
            dispatch(cmd)
        }

        override fun setEnabledState(isEnabled: Boolean) {
            // The flag is stored before the context check, so it is saved even when the early
            // return below skips all other work.
            EvroVioSettings.pelriDorState = isEnabled

            // With no application context, neither start-up nor teardown happens.
            val context = EvroVioProvider.context?.applicationContext ?: return
            if (isEnabled) {
                EvroVioProvider.config?.pelriDor?.let {
                    // Start-up needs a pelriDor config, and LambadaControl must not already be
                    // initialized, so repeated enable calls do not initialize twice.
                    if (!LambadaControl.isInitialized()) {
                        PelriDorApi.initialize(context, it)
                    }
                }
            } else {
                // Stop, observer disable and listener clearing happen only when LambadaControl is
                // initialized, but the excepted packages below are always removed.
                if (LambadaControl.isInitialized()) {
                    LambadaControl.stop(context)
                    LambadaControl.setObserverEnabled(context, false)
                    PelriDorApi.clearAlertListener()
                }
                PelriDorApi.removeAllExceptedPackages()
            }
        }
    }

    private fun dispatch(cmd: APP_ANOMALY<*>) {
        // Each listed command subtype is cast by the smart cast and sent to the handler written
        // for it.
        when (cmd) {
            is APP_ANOMALY.CMD_IS_AVAILABLE -> handleIsAvailable(cmd)
            is APP_ANOMALY.CMD_GET_MISSING_PERMISSIONS -> handleGetMissingPermissions(cmd)
            is APP_ANOMALY.CMD_ENABLE -> handleEnable(cmd)
            is APP_ANOMALY.CMD_DISABLE -> handleDisable(cmd)
            is APP_ANOMALY.CMD_GET_STATE -> handleGetState(cmd)
            is APP_ANOMALY.CMD_IS_FEATURE_ON -> handleIsFeatureOn(cmd)
            is APP_ANOMALY.CMD_ADD_EXCEPTION -> handleAddException(cmd)
            is APP_ANOMALY.CMD_REMOVE_EXCEPTION -> handleRemoveException(cmd)
            is APP_ANOMALY.CMD_GET_EXCEPTIONS -> handleGetExceptions(cmd)
        }
    }

    private fun handleIsAvailable(cmd: APP_ANOMALY.CMD_IS_AVAILABLE) {
        // This command never answers with an Error; the support check is always wrapped in
        // Success.
        val response: EvroVioResponse<Boolean, PelriDorError> = EvroVioResponse.Success(PelriDorApi.isSupported())
        val callback = cmd.callback
        // The response is logged before the callback runs, the same order as the other simple
        // handlers.
        cmd.log(response)
        callback.invoke(response)
    }

    private fun handleGetMissingPermissions(cmd: APP_ANOMALY.CMD_GET_MISSING_PERMISSIONS) {
        val response: EvroVioResponse<List<MandatoryPermissions>, PelriDorError> = PelriDorApi.getMissingPermissions()
        val callback = cmd.callback
        cmd.log(response)
        callback.invoke(response)
    }

    private fun handleEnable(cmd: APP_ANOMALY.CMD_ENABLE) {
        val response: EvroVioResponse<Unit, PelriDorError> = PelriDorApi.enable()
        val callback = cmd.callback
        cmd.log(response)
        callback.invoke(response)
    }

    private fun handleDisable(cmd: APP_ANOMALY.CMD_DISABLE) {
        val response: EvroVioResponse<Unit, PelriDorError> = PelriDorApi.disable()
        val callback = cmd.callback
        cmd.log(response)
        callback.invoke(response)
    }

    private fun handleGetState(cmd: APP_ANOMALY.CMD_GET_STATE) {
        val context = EvroVioProvider.context
        if (context == null) {
            // With a null context the caller gets an InvalidConfiguration.Context error, logged
            // first, and the return skips the status checks.
            cmd.callback.invoke(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context).also { cmd.log(it) })
            return
        }

        // Active with the accessibility service on gives RUNNING. Active with it off gives
        // ENABLED. Anything else gives NOT_RUNNING. isActive can be called twice here.
        val responseSuccess = if (PelriDorApi.isActive() && BdAccessibilityService.isServiceEnabled(context)) {
            EvroVioResponse.Success(PelriDorServiceStatus.RUNNING)
        } else if (PelriDorApi.isActive()) {
            EvroVioResponse.Success(PelriDorServiceStatus.ENABLED)
        } else {
            EvroVioResponse.Success(PelriDorServiceStatus.NOT_RUNNING)
        }
        cmd.callback.invoke(responseSuccess.also { cmd.log(it) })
    }

    private fun handleIsFeatureOn(cmd: APP_ANOMALY.CMD_IS_FEATURE_ON) {
        val context = EvroVioProvider.context
        // With a null context nothing is logged and the callback is not invoked.
        context?.let {
            // The flag is read from the PelriDorSettings instance for this context, which
            // getOrCreate supplies.
            val isFeatureOn = (PelriDorSettings.getOrCreate(it)).isFeatureOn
            val response = EvroVioResponse.Success(isFeatureOn)
            cmd.callback.invoke(response.also { loggedResponse -> cmd.log(loggedResponse) })
        }
    }

    private fun handleAddException(cmd: APP_ANOMALY.CMD_ADD_EXCEPTION) {
        // The package name from the command is passed through unchanged; success or failure comes
        // from PelriDorApi.
        val response: EvroVioResponse<Unit, PelriDorError> = PelriDorApi.addExceptedPackage(cmd.packageName)
        val callback = cmd.callback
        cmd.log(response)
        callback.invoke(response)
    }

    private fun handleRemoveException(cmd: APP_ANOMALY.CMD_REMOVE_EXCEPTION) {
        // Removal mirrors addition, and the callback gets whatever PelriDorApi returns.
        val response: EvroVioResponse<Unit, PelriDorError> = PelriDorApi.removeExceptedPackage(cmd.packageName)
        val callback = cmd.callback
        cmd.log(response)
        callback.invoke(response)
    }

    private fun handleGetExceptions(cmd: APP_ANOMALY.CMD_GET_EXCEPTIONS) {
        // The package list comes from PelriDorApi as it is, with no sorting or filtering here.
        val response: EvroVioResponse<List<String>, PelriDorError> = PelriDorApi.getExceptedPackages()
        val callback = cmd.callback
        cmd.log(response)
        callback.invoke(response)
    }
}
