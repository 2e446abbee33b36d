/*
 * Routes antitheft commands from the SDK's AntitheftCommandsDispatcher to AntitheftManager and
 * LockManager, and answers each one through the command's own callback. Once
 * registerCommandsListener has handed over the listener object, sendCommand initializes the
 * manager if needed, and dispatchCommand then picks a handler by the command's type. Most handlers
 * read or write one manager property or call one manager method, wrap the outcome in an
 * EvroVioResponse, pass it to cmd.log and then call cmd.callback. setATEnableState stores the
 * enabled flag in EvroVioSettings.antitheftState and starts or stops state listening. State
 * changes reach EventBridge only while that flag is true, and the listener is kept in the
 * stateChangeListener field.
 */
package antitheft.handler

import app.events.EventBridge
import com.lantavia.antitheft.sdk.AntitheftManager
import com.lantavia.antitheft.sdk.AntitheftManager.StateListener
import com.lantavia.antitheft.sdk.LockManager
import com.lantavia.epaassdk.antitheft.ANTITHEFT
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_CLEAR_SETTINGS
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_DELETE_SAVED_PHOTO
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_ENABLE_DEVICE_ADMIN
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_GET_ALL_SAVED_PHOTOS
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_GET_DEVICE_ADMIN_STATE
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_GET_MISSING_PERMISSIONS
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_GET_SNAP_PHOTO_STATUS
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_GET_UPLOAD_PHOTOS_STATUS
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_IS_DEVICE_LOCK_SCREEN_SET
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_IS_LOCATE_ENABLED
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_IS_LOCATION_ENABLED
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_IS_LOCK_ENABLED
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_IS_WIPE_ENABLED
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_NEED_PERMISSIONS
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_SAVE_LOCATE_STATE
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_SAVE_LOCK_STATE
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_SAVE_SETTINGS
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_SAVE_WIPE_STATE
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_SET_SCREAM_SOUND_FILE_NAME
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_SET_SNAP_PHOTO_STATUS
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_SET_UPLOAD_PHOTOS_STATUS
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_START_ALERT_SOUND
import com.lantavia.epaassdk.antitheft.ANTITHEFT.CMD_STOP_ALERT_SOUND
import com.lantavia.epaassdk.antitheft.AntitheftCommandsDispatcher
import com.lantavia.epaassdk.antitheft.AntitheftCommandsDispatcher.AntitheftCommandsListener
import com.lantavia.epaassdk.core.AntitheftError
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.EvroVioSettings

object AntitheftCommandHandler {

    /**
     * The SDK calls this object. sendCommand and setATEnableState initialize AntitheftManager
     * first if it is not yet initialized, so they work even if nothing set the manager up earlier.
     */
    private val commandsListener = object : AntitheftCommandsListener {
        override fun dispose() {
            // If the manager was never initialized, dispose returns at once instead of
            // initializing it only to call handleInvalidCredentials.
            if (AntitheftManager.isInitialized().not()) return
            AntitheftManager.handleInvalidCredentials()
        }

        // The call is synchronous up to the handler. The caller gets its answer only through the
        // command's callback, not through a return value.
        override fun sendCommand(cmd: ANTITHEFT<*>) {
            if (AntitheftManager.isInitialized().not())
                AntitheftManager.initialize()

            dispatchCommand(cmd)
        }

        override fun setATEnableState(isEnabled: Boolean) {
            // The flag is written before listening starts or stops. When disabling,
            // notifyStateChanged therefore stops forwarding events even before the listener is
            // detached.
            EvroVioSettings.antitheftState = isEnabled
            if (AntitheftManager.isInitialized().not())
                AntitheftManager.initialize()

            if (isEnabled)
                startListening()
            else
                stopListening()
        }
    }

    /* Lets the EvroVio SDK dispatch antitheft commands and feature state changes to this handler */
    internal fun registerCommandsListener() {
        // The dispatcher reaches commandsListener only after this registration. Until then,
        // sendCommand and setATEnableState here are not called through it.
        AntitheftCommandsDispatcher.registerCommandsListener(commandsListener)
    }

    /**
     * Holds the StateListener built by addStateListener. It stays null until the first call to
     * addStateListener.
     */
    private var stateChangeListener: StateListener? = null

    fun startListening() {
        addStateListener()
    }

    fun stopListening() {
        removeStateListener()
    }

    fun addStateListener() {
        // The null check stops repeated calls from building and registering a second listener on
        // the manager.
        if (stateChangeListener == null) {
            stateChangeListener = StateListener { state -> notifyStateChanged(state) }
            AntitheftManager.getInstance().setStateListener(stateChangeListener)
        }
    }

    fun removeStateListener() {
        stateChangeListener?.let { AntitheftManager.getInstance().setPendingListener(it) }
    }

    /**
     * The raw Int state from AntitheftManager goes unchanged into EVT_ON_STATE_CHANGE. Nothing is
     * dispatched while antitheftState is false.
     */
    private fun notifyStateChanged(state: Int) {
        if (!isAntitheftEnabled()) return
        EventBridge.dispatchEvent(ANTITHEFT.EVT_ON_STATE_CHANGE(state))
    }

    /**
     * Reads the same flag that setATEnableState writes, so it reflects the last enable or disable
     * from the SDK.
     */
    fun isAntitheftEnabled() = EvroVioSettings.antitheftState

    fun dispatchCommand(cmd: ANTITHEFT<*>) {
        // The match is on the command's runtime type. At runtime, a command that matches no branch
        // gets no callback at all.
        when (cmd) {
            is CMD_ENABLE_DEVICE_ADMIN -> enableDeviceAdmin(cmd)
            is CMD_GET_DEVICE_ADMIN_STATE -> getDeviceAdminState(cmd)
            is CMD_GET_MISSING_PERMISSIONS -> getMissingPermissions(cmd)
            is CMD_IS_DEVICE_LOCK_SCREEN_SET -> isDeviceLockScreenSet(cmd)
            is CMD_IS_LOCATE_ENABLED -> isLocateEnabled(cmd)
            is CMD_IS_LOCATION_ENABLED -> isLocationEnabled(cmd)
            is CMD_IS_LOCK_ENABLED -> isLockEnabled(cmd)
            is CMD_IS_WIPE_ENABLED -> isWipeEnabled(cmd)
            is CMD_NEED_PERMISSIONS -> needPermissions(cmd)
            is CMD_SAVE_LOCATE_STATE -> saveLocateState(cmd)
            is CMD_SAVE_LOCK_STATE -> saveLockState(cmd)
            is CMD_SAVE_WIPE_STATE -> saveWipeState(cmd)
            is CMD_SET_SCREAM_SOUND_FILE_NAME -> setScreamSoundFileName(cmd)
            is CMD_SAVE_SETTINGS -> saveSettings(cmd)
            is CMD_CLEAR_SETTINGS -> clearSettings(cmd)
            is CMD_SET_SNAP_PHOTO_STATUS -> setSnapPhotoStatus(cmd)
            is CMD_GET_SNAP_PHOTO_STATUS -> getSnapPhotoStatus(cmd)
            is CMD_SET_UPLOAD_PHOTOS_STATUS -> setUploadPhotosStatus(cmd)
            is CMD_GET_UPLOAD_PHOTOS_STATUS -> getUploadPhotosStatus(cmd)
            is CMD_GET_ALL_SAVED_PHOTOS -> getAllSavedPhotos(cmd)
            is CMD_DELETE_SAVED_PHOTO -> deleteSavedPhoto(cmd)
            is CMD_START_ALERT_SOUND -> startAlertSound(cmd)
            is CMD_STOP_ALERT_SOUND -> stopAlertSound(cmd)
        }
    }

    fun enableDeviceAdmin(cmd: CMD_ENABLE_DEVICE_ADMIN) {
        // Success is sent as soon as showLockScreen returns. No result from that call is checked.
        AntitheftManager.getInstance().showLockScreen(cmd.activity)
        cmd.callback(EvroVioResponse.Success(Unit).also { cmd.log(it) })
    }

    fun getDeviceAdminState(cmd: CMD_GET_DEVICE_ADMIN_STATE) {
        // Each getter from here on follows one pattern. It reads a single manager value, wraps it
        // in Success, logs it and calls back. None of these getters sends an Error.
        cmd.callback(EvroVioResponse.Success(AntitheftManager.getInstance().isActive)
            .also { cmd.log(it) })
    }

    fun getMissingPermissions(cmd: CMD_GET_MISSING_PERMISSIONS) {
        cmd.callback(
            EvroVioResponse.Success(
                AntitheftManager.getInstance().contacts
            ).also { cmd.log(it) }
        )
    }

    fun isDeviceLockScreenSet(cmd: CMD_IS_DEVICE_LOCK_SCREEN_SET) {
        cmd.callback(EvroVioResponse.Success(
            AntitheftManager.getInstance().isDeviceSecured
        ).also { cmd.log(it) })
    }

    fun isLocateEnabled(cmd: CMD_IS_LOCATE_ENABLED) {
        cmd.callback(EvroVioResponse.Success(
            AntitheftManager.getInstance().isAdminActive).also { cmd.log(it) })
    }

    fun isLocationEnabled(cmd: CMD_IS_LOCATION_ENABLED) {
        cmd.callback(EvroVioResponse.Success(
            AntitheftManager.getInstance().isLocationEnabled).also { cmd.log(it) })
    }

    fun isLockEnabled(cmd: CMD_IS_LOCK_ENABLED) {
        cmd.callback(EvroVioResponse.Success(
            AntitheftManager.getInstance().isSimAvailable).also { cmd.log(it) })
    }

    fun isWipeEnabled(cmd: CMD_IS_WIPE_ENABLED) {
        cmd.callback(EvroVioResponse.Success(
            AntitheftManager.getInstance().isPasswordSet).also { cmd.log(it) })
    }

    fun needPermissions(cmd: CMD_NEED_PERMISSIONS) {
        cmd.callback(EvroVioResponse.Success(
            AntitheftManager.getInstance().isDeviceAdmin).also { cmd.log(it) })
    }

    fun saveLocateState(cmd: CMD_SAVE_LOCATE_STATE) {
        // Each save handler writes one manager property and always answers Success(Unit). It does
        // not read the value back.
        AntitheftManager.getInstance().isLocationEnabled = cmd.enabled
        cmd.callback(EvroVioResponse.Success(Unit).also { cmd.log(it) })
    }

    fun saveLockState(cmd: CMD_SAVE_LOCK_STATE) {
        AntitheftManager.getInstance().isSirenEnabled = cmd.enabled
        cmd.callback(EvroVioResponse.Success(Unit).also { cmd.log(it) })
    }

    fun saveWipeState(cmd: CMD_SAVE_WIPE_STATE) {
        AntitheftManager.getInstance().isWipeEnabled = cmd.enabled
        cmd.callback(EvroVioResponse.Success(Unit).also { cmd.log(it) })
    }

    fun setScreamSoundFileName(cmd: CMD_SET_SCREAM_SOUND_FILE_NAME) {
        // The asset file name is passed to setSound unchanged, and the reply is Success whatever
        // that call does with it.
        AntitheftManager.getInstance().setSound(cmd.assetsFileName)
        cmd.callback(EvroVioResponse.Success(Unit).also { cmd.log(it) })
    }

    fun saveSettings(cmd: CMD_SAVE_SETTINGS) {
        // The callback is sent as soon as refreshDataAsync returns, so it does not wait for any
        // work that call schedules.
        AntitheftManager.getInstance().refreshDataAsync()
        cmd.callback(EvroVioResponse.Success(Unit).also { cmd.log(it) })
    }

    fun clearSettings(cmd: CMD_CLEAR_SETTINGS) {
        // clearState runs before the reply, so a caller that acts on the Success callback sees the
        // manager already cleared.
        AntitheftManager.getInstance().clearState()
        cmd.callback(EvroVioResponse.Success(Unit).also { cmd.log(it) })
    }

    fun setSnapPhotoStatus(cmd: CMD_SET_SNAP_PHOTO_STATUS) {
        // 2: no camera hardware, 3: camera permission missing, anything else counts as success
        val response = when (AntitheftManager.getInstance().capturePhotos(cmd.enabled)) {
            2 -> EvroVioResponse.Error(
                EvroVioResponseError.Feature(AntitheftError.SnapPhotoError.HardwareNotAvailable))
            3 -> EvroVioResponse.Error(
                EvroVioResponseError.Feature(AntitheftError.SnapPhotoError.MissingCameraPermission)
            )
            else -> EvroVioResponse.Success(Unit)
        }

        cmd.callback(response.also { cmd.log(it) })
    }

    fun getSnapPhotoStatus(cmd: CMD_GET_SNAP_PHOTO_STATUS) {
        cmd.callback(
            EvroVioResponse.Success(AntitheftManager.getInstance().isPhotoEnabled).also { cmd.log(it) }
        )
    }

    fun setUploadPhotosStatus(cmd: CMD_SET_UPLOAD_PHOTOS_STATUS) {
        // The command's enabled value is stored directly in the manager's isCameraEnabled
        // property.
        AntitheftManager.getInstance().isCameraEnabled = cmd.enabled
        cmd.callback(EvroVioResponse.Success(Unit).also { cmd.log(it) })
    }

    fun getUploadPhotosStatus(cmd: CMD_GET_UPLOAD_PHOTOS_STATUS) {
        // The Success payload is whatever hasPhotos() returns at the moment of the call.
        cmd.callback(
            EvroVioResponse.Success(
                AntitheftManager.getInstance().hasPhotos()
            ).also { cmd.log(it) }
        )
    }

    fun getAllSavedPhotos(cmd: CMD_GET_ALL_SAVED_PHOTOS) {
        // The manager's photos value is passed through as it is, with no filtering or copying
        // here.
        cmd.callback(
            EvroVioResponse.Success(
                AntitheftManager.getInstance().photos
            ).also { cmd.log(it) }
        )
    }

    fun deleteSavedPhoto(cmd: CMD_DELETE_SAVED_PHOTO) {
        // deletePhoto is called with the file name as given, and Success(Unit) follows without any
        // check of that call's outcome.
        AntitheftManager.getInstance().deletePhoto(cmd.fileName)
        cmd.callback(EvroVioResponse.Success(Unit).also { cmd.log(it) })
    }

    fun startAlertSound(cmd: CMD_START_ALERT_SOUND) {
        // A null context ends the handler early. Because callback returns Unit, "return
        // cmd.callback(...)" is valid in this Unit function. This error reply is not logged.
        val context = EvroVioProvider.getContext()
            ?: return cmd.callback(
                EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context)
            )

        // startAlarm's Boolean picks the reply: true gives a logged Success, false gives a
        // StartAlertSoundError that is sent without logging.
        if (LockManager.getInstance(context).startAlarm())
            cmd.callback(EvroVioResponse.Success(Unit).also { cmd.log(it) })
        else cmd.callback(EvroVioResponse.Error(
            EvroVioResponseError.Feature(AntitheftError.StartAlertSoundError)
        ))
    }

    fun stopAlertSound(cmd: CMD_STOP_ALERT_SOUND) {
        // Same early return as in startAlertSound when no context is available from
        // EvroVioProvider.
        val context = EvroVioProvider.getContext()
            ?: return cmd.callback(
                EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context)
            )

        // stopAlarm's Boolean picks the reply in the same way: true gives a logged Success, false
        // gives StopAlertSoundError without a log.
        if (LockManager.getInstance(context).stopAlarm())
            cmd.callback(EvroVioResponse.Success(Unit).also { cmd.log(it) })
        else cmd.callback(EvroVioResponse.Error(
            EvroVioResponseError.Feature(AntitheftError.StopAlertSoundError)
        ))
    }

}
