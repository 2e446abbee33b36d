/*
 * Receives App Lock commands from the SDK's AppLockCommandsDispatcher and answers each one through
 * the command's own callback, using the AppLockManager singleton. register hands a listener to the
 * dispatcher. That listener creates the manager on demand and then routes each command to
 * dispatch, which picks a handler by command subtype. Each handler queries or updates the manager,
 * logs the response on the command, and invokes the callback. Handlers that change state also
 * request a service refresh before answering. The manager must be initialized before dispatch
 * runs: sendCommand ensures this, but a direct call to dispatch does not.
 */
package app.applock2

import app.applock.AppLockManager
import com.lantavia.epaassdk.applock.APP_LOCK
import com.lantavia.epaassdk.applock.AppLockCommandsDispatcher
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioSettings

/**
 * Handles App Lock commands received from [AppLockCommandsDispatcher].
 */
class AppLockCommandHandler {

    /**
     * This must run before the dispatcher can deliver anything to this handler. commandListener is
     * a property initialized during construction, so it is already set whenever this method is
     * called.
     */
    fun register() {
        AppLockCommandsDispatcher.registerCommandsListener(commandListener)
    }

    /**
     * This sits between the SDK dispatcher and this class and owns the lazy initialization of
     * AppLockManager, which every handler reaches through getInstance() without checking for
     * itself.
     */
    private val commandListener: AppLockCommandsDispatcher.AppLockCommandsListener = object : AppLockCommandsDispatcher.AppLockCommandsListener {

        // Disposes only an existing manager. A dispose that arrives before any command or
        // enabled-state change therefore does not create a manager just to tear it down.
        override fun dispose() {
            if (AppLockManager.isInitialized()) {
                AppLockManager.getInstance().dispose()
            }
        }

        // Initialization comes first because dispatch and every handler call
        // AppLockManager.getInstance() unguarded. Later commands skip this step once
        // isInitialized() returns true.
        override fun sendCommand(cmd: APP_LOCK<*>) {
            if (!AppLockManager.isInitialized()) {
                AppLockManager.initializeFromProvider()
            }
            dispatch(cmd)
        }

        // The setting is written before the initialization check. Initialization happens for false
        // as well as for true, so turning App Lock off still leaves an initialized manager behind.
        override fun setEnabledState(isEnabled: Boolean) {
            EvroVioSettings.appLockState = isEnabled
            if (!AppLockManager.isInitialized()) {
                AppLockManager.initializeFromProvider()
            }
        }
    }

    // function that handles all App Lock commands
    fun dispatch(cmd: APP_LOCK<*>) {
        // Each branch smart-casts cmd to its subtype, so the handler receives typed fields such as
        // pin, packageName, wifiInfo or location. dispatch is public, so a caller that bypasses
        // sendCommand must make sure the manager is already initialized.
        when (cmd) {
            is APP_LOCK.CMD_GET_MISSING_PERMISSIONS ->
                handleGetMissingPermissions(cmd)
            is APP_LOCK.CMD_SET_PIN ->
                handleSetPin(cmd)
            is APP_LOCK.CMD_IS_PIN_SET ->
                handleIsPinSet(cmd)
            is APP_LOCK.CMD_SET_USE_BIOMETRICS ->
                handleSetUseBiometrics(cmd)
            is APP_LOCK.CMD_GET_USE_BIOMETRICS ->
                handleGetUseBiometrics(cmd)
            is APP_LOCK.CMD_SET_SNAP_PHOTO_STATUS ->
                handleSetSnapPhotoStatus(cmd)
            is APP_LOCK.CMD_GET_SNAP_PHOTO_STATUS ->
                handleGetSnapPhotoStatus(cmd)
            is APP_LOCK.CMD_SET_UPLOAD_PHOTOS_STATUS ->
                handleSetUploadPhotosStatus(cmd)
            is APP_LOCK.CMD_GET_UPLOAD_PHOTOS_STATUS ->
                handleGetUploadPhotosStatus(cmd)
            is APP_LOCK.CMD_GET_ALL_SAVED_PHOTOS ->
                handleGetAllSavedPhotos(cmd)
            is APP_LOCK.CMD_DELETE_SAVED_PHOTO ->
                handleDeleteSavedPhoto(cmd)
            is APP_LOCK.CMD_IS_ANY_APP_LOCKED ->
                handleIsAnyAppLocked(cmd)
            is APP_LOCK.CMD_GET_ALL_APPS ->
                handleGetAllApps(cmd)
            is APP_LOCK.CMD_LOCK_APP ->
                handleLockApp(cmd)
            is APP_LOCK.CMD_UNLOCK_APP ->
                handleUnlockApp(cmd)
            is APP_LOCK.CMD_SET_LOCK_MODE ->
                handleSetLockMode(cmd)
            is APP_LOCK.CMD_GET_LOCK_MODE ->
                handleGetLockMode(cmd)
            is APP_LOCK.CMD_SET_USE_RANDOM_KEYBOARD_STATUS ->
                handleSetUseRandomKeyboardStatus(cmd)
            is APP_LOCK.CMD_GET_USE_RANDOM_KEYBOARD_STATUS ->
                handleGetUseRandomKeyboardStatus(cmd)
            is APP_LOCK.CMD_SET_SMART_WIFI_STATUS ->
                handleSetSmartWifiStatus(cmd)
            is APP_LOCK.CMD_GET_SMART_WIFI_STATUS ->
                handleGetSmartWifiStatus(cmd)
            is APP_LOCK.CMD_IS_CURRENT_WIFI_TRUSTED ->
                handleIsCurrentWifiTrusted(cmd)
            is APP_LOCK.CMD_ADD_CURRENT_WIFI_TRUSTED ->
                handleAddCurrentWifiTrusted(cmd)
            is APP_LOCK.CMD_REMOVE_CURRENT_WIFI_TRUSTED ->
                handleRemoveCurrentWifiTrusted(cmd)
            is APP_LOCK.CMD_GET_CURRENT_WIFI_SSID ->
                handleGetCurrentWifiSsid(cmd)
            is APP_LOCK.CMD_REMOVE_TRUSTED_WIFI ->
                handleRemoveTrustedWifi(cmd)
            is APP_LOCK.CMD_ADD_TRUSTED_WIFI ->
                handleAddTrustedWifi(cmd)
            is APP_LOCK.CMD_UPDATE_TRUSTED_WIFI_WITH_LOCATION ->
                handleUpdateTrustedWifiWithLocation(cmd)
            is APP_LOCK.CMD_GET_TRUSTED_WIFIS ->
                handleGetTrustedWifis(cmd)
        }
    }

    // ============ Command Handlers =============================
    fun handleGetMissingPermissions(cmd: APP_LOCK.CMD_GET_MISSING_PERMISSIONS) {
        // Read-only handlers follow one order: query the manager, wrap a plain value in
        // EvroVioResponse.Success, log, then invoke the callback.
        val callback = cmd.callback
        val result = AppLockManager.getInstance().getMissingPermissions()
        val resultResponse = EvroVioResponse.Success(result)
        cmd.log(resultResponse)
        callback.invoke(resultResponse)

    }

    fun handleSetPin(cmd: APP_LOCK.CMD_SET_PIN) {
        val callback = cmd.callback
                // This result is logged and passed to the callback as is, without being wrapped in
                // EvroVioResponse.Success.
                val result = AppLockManager.getInstance().verifyPin(cmd.pin)
                cmd.log(result)
        // State-changing handlers call restartService after logging and before the callback. The
        // caller is therefore answered only after refreshService has returned.
        restartService()
        callback.invoke(result)
    }

    fun handleIsPinSet(cmd: APP_LOCK.CMD_IS_PIN_SET) {
        val callback = cmd.callback
        val result = AppLockManager.getInstance().isPinSet()
        val resultResponse = EvroVioResponse.Success(result)
        cmd.log(resultResponse)
        callback.invoke(resultResponse)
                }

    fun handleSetUseBiometrics(cmd: APP_LOCK.CMD_SET_USE_BIOMETRICS) {
        val callback = cmd.callback
        val result = AppLockManager.getInstance().getBiometricsState(cmd.enabled)
        cmd.log(result)
        restartService()
        callback.invoke(result)
    }

    fun handleGetUseBiometrics(cmd: APP_LOCK.CMD_GET_USE_BIOMETRICS) {
        val callback = cmd.callback
        val result = AppLockManager.getInstance().getBiometricsResult()
        cmd.log(result)
        callback.invoke(result)
    }

    fun handleSetSnapPhotoStatus(cmd: APP_LOCK.CMD_SET_SNAP_PHOTO_STATUS) {
        val callback = cmd.callback
        val result = AppLockManager.getInstance().getSnapPhotoState(cmd.enabled)
        cmd.log(result)
        restartService()
        callback.invoke(result)
    }

    fun handleGetSnapPhotoStatus(cmd: APP_LOCK.CMD_GET_SNAP_PHOTO_STATUS) {
        val callback = cmd.callback
        val result = AppLockManager.getInstance().hasSnapPhotoSupport()
        val resultResponse = EvroVioResponse.Success(result)
        cmd.log(resultResponse)
        callback.invoke(resultResponse)
    }

    fun handleSetUploadPhotosStatus(cmd: APP_LOCK.CMD_SET_UPLOAD_PHOTOS_STATUS) {
        // The manager is updated before any response exists. If this call throws, nothing is
        // logged, no refresh is requested, the callback is never invoked, and the exception
        // propagates out of dispatch.
        AppLockManager.getInstance().setSnapPhotoEnabled(cmd.enabled)
        val callback = cmd.callback
        // Setters have no value to report, so they answer with Success carrying Unit. The lock,
        // unlock, lock-mode, keyboard, smart Wi-Fi and trusted Wi-Fi setters repeat this same
        // pattern.
        val resultResponse = EvroVioResponse.Success(Unit)
        cmd.log(resultResponse)
        restartService()
        callback.invoke(resultResponse)
    }

    fun handleGetUploadPhotosStatus(cmd: APP_LOCK.CMD_GET_UPLOAD_PHOTOS_STATUS) {
        val callback = cmd.callback
        val result = AppLockManager.getInstance().isSnapPhotoEnabled()
        val resultResponse = EvroVioResponse.Success(result)
        cmd.log(resultResponse)
        callback.invoke(resultResponse)
    }

    fun handleGetAllSavedPhotos(cmd: APP_LOCK.CMD_GET_ALL_SAVED_PHOTOS) {
        val callback = cmd.callback
        val result = AppLockManager.getInstance().getPhotos()
        // The value from getPhotos is logged and forwarded without an EvroVioResponse.Success
        // wrapper, so its type must already be one that both cmd.log and the callback accept.
        cmd.log(result)
        callback.invoke(result)
    }

    fun handleDeleteSavedPhoto(cmd: APP_LOCK.CMD_DELETE_SAVED_PHOTO) {
        val callback = cmd.callback
        val result = AppLockManager.getInstance().getSnapPhotos(cmd.fileName)
        cmd.log(result)
        callback.invoke(result)
    }

    fun handleIsAnyAppLocked(cmd: APP_LOCK.CMD_IS_ANY_APP_LOCKED) {
        val callback = cmd.callback
        val result = AppLockManager.getInstance().isAnyAppLocked()
        val resultResponse = EvroVioResponse.Success(result)
        cmd.log(resultResponse)
        callback.invoke(resultResponse)
    }

    fun handleGetAllApps(cmd: APP_LOCK.CMD_GET_ALL_APPS) {
        val callback = cmd.callback
        val result = AppLockManager.getInstance().getLockedApps()
        val resultResponse = EvroVioResponse.Success(result)
        cmd.log(resultResponse)
        callback.invoke(resultResponse)
    }

    fun handleLockApp(cmd: APP_LOCK.CMD_LOCK_APP) {
        // packageName is handed over exactly as received. This handler does no check for an empty
        // name or for an app that is already locked.
        AppLockManager.getInstance().lockApp(cmd.packageName)
        val callback = cmd.callback
        val resultResponse = EvroVioResponse.Success(Unit)
        cmd.log(resultResponse)
        restartService()
        callback.invoke(resultResponse)
    }

    fun handleUnlockApp(cmd: APP_LOCK.CMD_UNLOCK_APP) {
        AppLockManager.getInstance().unlockApp(cmd.packageName)
        val callback = cmd.callback
        val resultResponse = EvroVioResponse.Success(Unit)
        cmd.log(resultResponse)
        restartService()
        callback.invoke(resultResponse)
    }

    fun handleSetLockMode(cmd: APP_LOCK.CMD_SET_LOCK_MODE) {
        AppLockManager.getInstance().setLockMode(cmd.lockMode)
        val callback = cmd.callback
        val resultResponse = EvroVioResponse.Success(Unit)
        cmd.log(resultResponse)
        restartService()
        callback.invoke(resultResponse)
    }

    fun handleGetLockMode(cmd: APP_LOCK.CMD_GET_LOCK_MODE) {
        val callback = cmd.callback
        val result = AppLockManager.getInstance().getLockMode()
        val resultResponse = EvroVioResponse.Success(result)
        cmd.log(resultResponse)
        callback.invoke(resultResponse)
    }

    fun handleSetUseRandomKeyboardStatus(cmd: APP_LOCK.CMD_SET_USE_RANDOM_KEYBOARD_STATUS) {
        AppLockManager.getInstance().setUseRandomKeys(cmd.enabled)
        val callback = cmd.callback
        val resultResponse = EvroVioResponse.Success(Unit)
        cmd.log(resultResponse)
        restartService()
        callback.invoke(resultResponse)
    }

    fun handleGetUseRandomKeyboardStatus(cmd: APP_LOCK.CMD_GET_USE_RANDOM_KEYBOARD_STATUS) {
        val callback = cmd.callback
        val result = AppLockManager.getInstance().isUseRandomKeys()
        val resultResponse = EvroVioResponse.Success(result)
        cmd.log(resultResponse)
        callback.invoke(resultResponse)
    }

    fun handleSetSmartWifiStatus(cmd: APP_LOCK.CMD_SET_SMART_WIFI_STATUS) {
        AppLockManager.getInstance().setTrustedWifiOnly(cmd.enabled)
        val callback = cmd.callback
        val resultResponse = EvroVioResponse.Success(Unit)
        cmd.log(resultResponse)
        restartService()
        callback.invoke(resultResponse)
    }

    fun handleGetSmartWifiStatus(cmd: APP_LOCK.CMD_GET_SMART_WIFI_STATUS) {
        val callback = cmd.callback
        val result = AppLockManager.getInstance().isTrustedWifiOnly()
        val resultResponse = EvroVioResponse.Success(result)
        cmd.log(resultResponse)
        callback.invoke(resultResponse)
    }

    fun handleIsCurrentWifiTrusted(cmd: APP_LOCK.CMD_IS_CURRENT_WIFI_TRUSTED) {
        val callback = cmd.callback
        val result = AppLockManager.getInstance().getTrustedWifiState()
        cmd.log(result)
        callback.invoke(result)
    }

    fun handleAddCurrentWifiTrusted(cmd: APP_LOCK.CMD_ADD_CURRENT_WIFI_TRUSTED) {
        val callback = cmd.callback
        val result = AppLockManager.getInstance().getWifiState()
        cmd.log(result)
        restartService()
        callback.invoke(result)
    }

    fun handleRemoveCurrentWifiTrusted(cmd: APP_LOCK.CMD_REMOVE_CURRENT_WIFI_TRUSTED) {
        val callback = cmd.callback
        val result = AppLockManager.getInstance().getLocationState()
        cmd.log(result)
        restartService()
        callback.invoke(result)
    }

    fun handleGetCurrentWifiSsid(cmd: APP_LOCK.CMD_GET_CURRENT_WIFI_SSID) {
        val callback = cmd.callback
        val result = AppLockManager.getInstance().getWifiInfo()
        cmd.log(result)
        restartService()
        callback.invoke(result)
    }

    fun handleRemoveTrustedWifi(cmd: APP_LOCK.CMD_REMOVE_TRUSTED_WIFI) {
        val callback = cmd.callback
        // The arguments are positional, with bssid first and ssid second. Swapping them would hand
        // the manager the wrong identifiers, and if both have the same type the compiler would not
        // catch it.
        AppLockManager.getInstance().removeTrustedWifi(
                cmd.bssid,
                cmd.ssid
        )
        val resultResponse = EvroVioResponse.Success(Unit)
        cmd.log(resultResponse)
        restartService()
        callback.invoke(resultResponse)
    }

    fun handleAddTrustedWifi(cmd: APP_LOCK.CMD_ADD_TRUSTED_WIFI) {
        val callback = cmd.callback
                // The safe calls mean that a null wifiInfo yields null for both ssid and bssid
                // rather than an exception. The manager is still called in that case, just without
                // network details.
                AppLockManager.getInstance().logUnlockAttempt(
                        cmd.wifiInfo?.ssid,
                        cmd.wifiInfo?.bssid,
                        System.currentTimeMillis(),
                        cmd.location
                )
        val resultResponse = EvroVioResponse.Success(Unit)
        cmd.log(resultResponse)
        restartService()
        callback.invoke(resultResponse)
    }

    fun handleUpdateTrustedWifiWithLocation(cmd: APP_LOCK.CMD_UPDATE_TRUSTED_WIFI_WITH_LOCATION) {
        val callback = cmd.callback
        // Unlike the add handler, this one passes the whole wifiInfo object, together with the
        // current wall-clock time and cmd.location.
        AppLockManager.getInstance().logWifiAttempt(
                cmd.wifiInfo,
                System.currentTimeMillis(),
                cmd.location
        )
        val resultResponse = EvroVioResponse.Success(Unit)
        cmd.log(resultResponse)
        restartService()
        callback.invoke(resultResponse)
    }

    fun handleGetTrustedWifis(cmd: APP_LOCK.CMD_GET_TRUSTED_WIFIS) {
        val callback = cmd.callback
        // Whatever getTrustedWifis returns is wrapped in Success, so an empty result still reaches
        // the callback as a success rather than as an error.
        val result = AppLockManager.getInstance().getTrustedWifis()
        val resultResponse = EvroVioResponse.Success(result)
        cmd.log(resultResponse)
        callback.invoke(resultResponse)
    }

    /**
     * This is the single path through which state-changing handlers ask the manager to refresh its
     * service. The fixed "restart" argument is the only value this class ever passes to
     * refreshService.
     */
    private fun restartService() {
        AppLockManager.getInstance().refreshService("restart")
    }
}
