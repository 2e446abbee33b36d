/*
 * Exposes enable, disable, status and exception-list operations for the app anomaly feature. Each
 * operation reads the shared context and config from EvroVioProvider and answers with an
 * EvroVioResponse instead of throwing. Enabling requires the accessibility service and records the
 * on state in PelriDorSettings. It then initializes or restarts LambadaControl, hooks its error
 * listener and alert handler, and turns observation on. Alerts from LambadaControl are converted
 * into PelriDorAlert objects and broadcast through EventBridge. Disabling turns observation off
 * and swaps the alert handler for an empty one.
 */
package pelridor

import android.os.Build
import android.content.Context
import app.events.EventBridge
import app.alert.BxAlert
import app.lambada.control.LambadaControl
import com.bd.android.shared.accessibility.BdAccessibilityService
import com.lantavia.epaassdk.pelridor.APP_ANOMALY
import com.lantavia.epaassdk.pelridor.PelriDorAlert
import com.lantavia.epaassdk.pelridor.MandatoryPermissions
import com.lantavia.epaassdk.core.PelriDorError
import com.lantavia.epaassdk.core.EvroVioConfig
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import logging.AppLogger

/**
 * Facade for the app anomaly feature, driving LambadaControl with the context and config from
 * EvroVioProvider.
 */
internal object PelriDorApi {

    /**
     * Only the accessibility service is checked, so an empty success list means nothing is
     * missing.
     */
    fun getMissingPermissions(): EvroVioResponse<List<MandatoryPermissions>, PelriDorError> {
        val context = EvroVioProvider.context ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context)
        val permissions = mutableListOf<MandatoryPermissions>()
        if (!BdAccessibilityService.isServiceEnabled(context)) {
            permissions.add(MandatoryPermissions.ACCESSIBILITY)
        }
        return EvroVioResponse.Success(permissions)
    }

    /**
     * False when no context is set; otherwise LambadaControl must be both initialized and
     * observing.
     */
    fun isActive(): Boolean {
        return EvroVioProvider.context?.let { context ->
            LambadaControl.isInitialized() && LambadaControl.isObserving(context)
        } ?: false
    }

    fun enable(): EvroVioResponse<Unit, PelriDorError> {
        val context = EvroVioProvider.context?.applicationContext ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context)
        val config = EvroVioProvider.config?.pelriDor ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.FeatureConfiguration("app_anomaly", "Missing configuration"))
        if (!BdAccessibilityService.isServiceEnabled(context)) {
            return EvroVioResponse.Error(EvroVioResponseError.Feature(PelriDorError.MissingAccessibilityPermission))
        }
        // The on flag is written before initialization, so it stays true even when initialize
        // fails below.
        PelriDorSettings.getOrCreate(context).isFeatureOn = true
        return if (!LambadaControl.isInitialized()) {
            if (initialize(context, config)) {
                registerCallbacks()
                LambadaControl.setObserverEnabled(context, true)
                EvroVioResponse.Success(Unit)
            } else {
                EvroVioResponse.Error(EvroVioResponseError.Feature(PelriDorError.InitializationFailed))
            }
        } else {
            // Already initialized: services are restarted and the handler is registered again,
            // since disable replaced it with an empty one.
            LambadaControl.startServices(context)
            registerCallbacks()
            LambadaControl.setObserverEnabled(context, true)
            EvroVioResponse.Success(Unit)
        }
    }

    /**
     * When LambadaControl was never initialized this changes nothing, not even the stored flag,
     * yet it still reports success.
     */
    fun disable(): EvroVioResponse<Unit, PelriDorError> {
        val context = EvroVioProvider.context ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context)
        if (LambadaControl.isInitialized()) {
            LambadaControl.setObserverEnabled(context, false)
            clearAlertListener()
            PelriDorSettings.getOrCreate(context).isFeatureOn = false
        }
        return EvroVioResponse.Success(Unit)
    }

    fun isSupported(): Boolean = true

    fun getExceptedPackages(): EvroVioResponse<List<String>, PelriDorError> {
        val context = EvroVioProvider.context ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context)
        return EvroVioResponse.Success(LambadaControl.getStoredNames(context))
    }

    fun addExceptedPackage(packageName: String): EvroVioResponse<Unit, PelriDorError> {
        // Only an empty name is rejected, and before the context check, so a blank name such as a
        // single space is passed on.
        if (packageName.isEmpty()) {
            return (EvroVioResponse.Error(EvroVioResponseError.Feature(PelriDorError.EmptyPackageName)))
        }
        val context = EvroVioProvider.context ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context)
        LambadaControl.report(context, packageName)
        return EvroVioResponse.Success(Unit)
    }

    fun removeExceptedPackage(packageName: String): EvroVioResponse<Unit, PelriDorError> {
        if (packageName.isEmpty()) {
            return (EvroVioResponse.Error(EvroVioResponseError.Feature(PelriDorError.EmptyPackageName)))
        }
        val context = EvroVioProvider.context ?: return EvroVioResponse.Error(
            EvroVioResponseError.InvalidConfiguration.Context
        )
        LambadaControl.dismiss(context, packageName)
        return EvroVioResponse.Success(Unit)
    }

    /**
     * Returns silently without a context; otherwise each stored name is dismissed one by one.
     */
    fun removeAllExceptedPackages() {
        val context = EvroVioProvider.context ?: return
        for (packageName in LambadaControl.getStoredNames(context)) {
            LambadaControl.dismiss(context,
                packageName
            )
        }
    }

    /**
     * On API 26 and above the foreground variant is used with the configured notification and id;
     * either way, success means a non-null result.
     */
    fun initialize(context: Context, config: EvroVioConfig.PelriDor) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LambadaControl.initializeForeground(
                context,
                config.notification,
                config.notifId,
                true
            ) != null
        } else {
            LambadaControl.initialize(context, true) != null
        }

    fun registerCallbacks() {
        LambadaControl.registerListener { exception -> onError(exception)}
        LambadaControl.setHandler { bxAlert -> onAlert(bxAlert) }
    }

    private fun onError(e: Exception) {
        AppLogger.logger.error("APP_ANOMALY", "Exception received from Lambada: $e")
    }

    /**
     * Copies package, level, action and timestamp into the public alert type before broadcasting
     * it.
     */
    private fun onAlert(alert: BxAlert) {
        val pelriDorAlert =
            PelriDorAlert(alert.appPackage, alert.level, alert.action, alert.timestamp)
        dispatchAlert(pelriDorAlert)
    }

    fun dispatchAlert(data: PelriDorAlert) {
        EventBridge.dispatchEvent(APP_ANOMALY.EVT_ALERT(data))
    }

    /**
     * Alerts arriving after this are dropped, while the error listener registered earlier is left
     * in place.
     */
    fun clearAlertListener() {
        LambadaControl.setHandler { bxAlert -> }
    }
}
