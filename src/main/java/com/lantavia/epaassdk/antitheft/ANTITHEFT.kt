/*
 * Defines the command and event types exchanged with the Antitheft module. Each nested CMD class
 * extends ANTITHEFT with its own result type and hands its typed callback to the base constructor,
 * so the same lambda is reachable both as callback and as cmdCallback.
 * AntitheftCommandsDispatcher.sendCommand takes any ANTITHEFT<*> and forwards it to the registered
 * listener, or caches it while none is registered. When the module cannot be started, the
 * dispatcher calls cmdCallback with an InvalidConfiguration error, so callers still get a reply.
 */
package com.lantavia.epaassdk.antitheft

import android.app.Activity

import com.lantavia.epaassdk.core.AntitheftError
import com.lantavia.epaassdk.core.Commands
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.Events
import com.lantavia.epaassdk.core.PhotoDetails

/**
 * Represents the commands to be sent to the ANTITHEFT module, and the events of that module
 */
open class ANTITHEFT<T>(val cmdCallback: (EvroVioResponse<T, AntitheftError>) -> Unit) : Commands() {

    /**
     * Boolean checks like this one share one shape: the typed callback becomes ANTITHEFT<Boolean>,
     * so an error from the dispatcher and a value from the module reach the same lambda.
     */
    class CMD_IS_LOCK_ENABLED(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit) : ANTITHEFT<Boolean>(callback)

    class CMD_IS_WIPE_ENABLED(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit) : ANTITHEFT<Boolean>(callback)

    class CMD_IS_LOCATE_ENABLED(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit) : ANTITHEFT<Boolean>(callback)

    class CMD_IS_LOCATION_ENABLED(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit) : ANTITHEFT<Boolean>(callback)

    class CMD_IS_DEVICE_LOCK_SCREEN_SET(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit) : ANTITHEFT<Boolean>(callback)

    class CMD_GET_DEVICE_ADMIN_STATE(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit) : ANTITHEFT<Boolean>(callback)

    /**
     * The only command that carries an Activity; its Unit result type means the callback delivers
     * no value beyond success or error.
     */
    class CMD_ENABLE_DEVICE_ADMIN(val activity: Activity, val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit) : ANTITHEFT<Unit>(callback)

    class CMD_GET_MISSING_PERMISSIONS(val callback: (EvroVioResponse<List<String>, AntitheftError>) -> Unit) : ANTITHEFT<List<String>>(callback)

    class CMD_NEED_PERMISSIONS(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit) : ANTITHEFT<Boolean>(callback)

    /**
     * The enabled flag is stored on the command and read by the receiving listener; this class
     * does no validation.
     */
    class CMD_SAVE_LOCATE_STATE(val enabled: Boolean, val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit) : ANTITHEFT<Unit>(callback)

    class CMD_SAVE_WIPE_STATE(val enabled: Boolean, val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit) : ANTITHEFT<Unit>(callback)

    class CMD_SAVE_LOCK_STATE(val enabled: Boolean, val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit) : ANTITHEFT<Unit>(callback)

    class CMD_START_ALERT_SOUND(val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit) : ANTITHEFT<Unit>(callback)

    class CMD_STOP_ALERT_SOUND(val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit) : ANTITHEFT<Unit>(callback)

    class CMD_SAVE_SETTINGS(val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit) : ANTITHEFT<Unit>(callback)

    class CMD_CLEAR_SETTINGS(val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit) : ANTITHEFT<Unit>(callback)

    /**
     * Paired with CMD_GET_UPLOAD_PHOTOS_STATUS below, which reports the flag through a Boolean
     * callback.
     */
    class CMD_SET_UPLOAD_PHOTOS_STATUS(val enabled: Boolean, val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit):
        ANTITHEFT<Unit>(callback)
    class CMD_GET_UPLOAD_PHOTOS_STATUS(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit): ANTITHEFT<Boolean>(callback)

    class CMD_GET_ALL_SAVED_PHOTOS(val callback: (EvroVioResponse<List<PhotoDetails>, AntitheftError>) -> Unit): ANTITHEFT<List<PhotoDetails>>(callback)

    /**
     * The asset file name is passed through unchecked, so an empty or missing name is left to the
     * receiving module.
     */
    class CMD_SET_SCREAM_SOUND_FILE_NAME(val assetsFileName: String, val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit):
        ANTITHEFT<Unit>(callback)

    class CMD_DELETE_SAVED_PHOTO(val fileName: String, val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit):
        ANTITHEFT<Unit>(callback)

    class CMD_SET_SNAP_PHOTO_STATUS(val enabled: Boolean, val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit):
        ANTITHEFT<Unit>(callback)

    class CMD_GET_SNAP_PHOTO_STATUS(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit): ANTITHEFT<Boolean>(callback)

    /**
     * Extends Events rather than ANTITHEFT, so it has no callback and cannot be passed to the
     * dispatcher's sendCommand.
     */
    class EVT_ALARM_RECEIVED(val playSound: Boolean, val message: String?) : Events()

    class EVT_ON_STATE_CHANGE(val reason: Int) : Events()
}
