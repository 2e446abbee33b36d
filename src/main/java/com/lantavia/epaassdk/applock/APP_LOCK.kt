/*
 * Defines the app-lock commands as subclasses of one generic base, plus one event. Each command
 * holds its inputs as properties and takes a reply callback. That callback's EvroVioResponse is
 * typed by the command's result and by AppLockError. Each subclass passes the same callback to the
 * base constructor, so cmdCallback and callback are one function object. Code that sees only
 * APP_LOCK<T> can therefore reply with the right type. The event shares this scope but extends
 * Events and has no callback.
 */
package com.lantavia.epaassdk.applock

import android.location.Location
import android.net.wifi.WifiInfo
import com.lantavia.epaassdk.core.AppLockError
import com.lantavia.epaassdk.core.Commands
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.Events
import com.lantavia.epaassdk.core.PhotoDetails

/**
 * Open so the nested commands can extend it. T fixes cmdCallback's payload type, e.g.
 * APP_LOCK<Boolean> for yes/no queries and APP_LOCK<Unit> for setters with no result value.
 */
open class APP_LOCK<T>(val cmdCallback: (response: EvroVioResponse<T, AppLockError>) -> Unit) :
    Commands() {
    /**
     * The pin is a plain String with no format or length check in this class.
     */
    class CMD_SET_PIN(
        val pin: String,
        val callback: (response: EvroVioResponse<Unit, AppLockError>) -> Unit
    ) :
        APP_LOCK<Unit>(callback)

    /**
     * Query commands take only a callback, and the answer comes back as the typed payload, here a
     * Boolean.
     */
    class CMD_IS_PIN_SET(val callback: (response: EvroVioResponse<Boolean, AppLockError>) -> Unit) :
        APP_LOCK<Boolean>(callback)

    /**
     * A Set rather than a List, so duplicate AppDetails, judged by their equals, cannot appear.
     */
    class CMD_GET_ALL_APPS(val callback: (response: EvroVioResponse<Set<AppDetails>, AppLockError>) -> Unit) :
        APP_LOCK<Set<AppDetails>>(callback)

    class CMD_GET_LOCK_MODE(val callback: (response: EvroVioResponse<LockMode, AppLockError>) -> Unit) :
        APP_LOCK<LockMode>(callback)

    class CMD_GET_MISSING_PERMISSIONS(val callback: (response: EvroVioResponse<List<MissingPermissions>, AppLockError>) -> Unit) :
        APP_LOCK<List<MissingPermissions>>(callback)

    class CMD_GET_USE_BIOMETRICS(val callback: (response: EvroVioResponse<Boolean, AppLockError>) -> Unit) :
        APP_LOCK<Boolean>(callback)

    class CMD_GET_USE_RANDOM_KEYBOARD_STATUS(val callback: (response: EvroVioResponse<Boolean, AppLockError>) -> Unit) :
        APP_LOCK<Boolean>(callback)

    class CMD_GET_SNAP_PHOTO_STATUS(val callback: (response: EvroVioResponse<Boolean, AppLockError>) -> Unit) :
        APP_LOCK<Boolean>(callback)

    /**
     * The toggle setters that follow share this shape: one Boolean input and a Unit reply.
     */
    class CMD_SET_SNAP_PHOTO_STATUS(
        val enabled: Boolean,
        val callback: (response: EvroVioResponse<Unit, AppLockError>) -> Unit
    ) :
        APP_LOCK<Unit>(callback)

    class CMD_SET_USE_RANDOM_KEYBOARD_STATUS(
        val enabled: Boolean,
        val callback: (response: EvroVioResponse<Unit, AppLockError>) -> Unit
    ) :
        APP_LOCK<Unit>(callback)

    class CMD_SET_USE_BIOMETRICS(
        val enabled: Boolean,
        val callback: (response: EvroVioResponse<Unit, AppLockError>) -> Unit
    ) :
        APP_LOCK<Unit>(callback)

    class CMD_IS_CURRENT_WIFI_TRUSTED(val callback: (response: EvroVioResponse<Boolean, AppLockError>) -> Unit) :
        APP_LOCK<Boolean>(callback)

    /**
     * Names the target app by a package name string, and CMD_LOCK_APP uses the same shape.
     */
    class CMD_UNLOCK_APP(
        val packageName: String,
        val callback: (response: EvroVioResponse<Unit, AppLockError>) -> Unit
    ) :
        APP_LOCK<Unit>(callback)

    class CMD_ADD_CURRENT_WIFI_TRUSTED(val callback: (response: EvroVioResponse<Unit, AppLockError>) -> Unit) :
        APP_LOCK<Unit>(callback)

    class CMD_REMOVE_CURRENT_WIFI_TRUSTED(val callback: (response: EvroVioResponse<Unit, AppLockError>) -> Unit) :
        APP_LOCK<Unit>(callback)

    class CMD_GET_CURRENT_WIFI_SSID(val callback: (response: EvroVioResponse<String, AppLockError>) -> Unit) :
        APP_LOCK<String>(callback)

    class CMD_IS_ANY_APP_LOCKED(val callback: (response: EvroVioResponse<Boolean, AppLockError>) -> Unit) :
        APP_LOCK<Boolean>(callback)

    /**
     * Both wifiInfo and location are nullable here, while the update command below requires a
     * location.
     */
    class CMD_ADD_TRUSTED_WIFI(
        val wifiInfo: WifiInfo?,
        val location: Location?,
        val callback: (response: EvroVioResponse<Unit, AppLockError>) -> Unit
    ) :
        APP_LOCK<Unit>(callback)

    class CMD_LOCK_APP(
        val packageName: String,
        val callback: (response: EvroVioResponse<Unit, AppLockError>) -> Unit
    ) :
        APP_LOCK<Unit>(callback)

    class CMD_GET_SMART_WIFI_STATUS(val callback: (response: EvroVioResponse<Boolean, AppLockError>) -> Unit) :
        APP_LOCK<Boolean>(callback)

    class CMD_SET_SMART_WIFI_STATUS(
        val enabled: Boolean,
        val callback: (response: EvroVioResponse<Unit, AppLockError>) -> Unit
    ) :
        APP_LOCK<Unit>(callback)

    /**
     * location is non-null, so the compiler rejects a call without one.
     */
    class CMD_UPDATE_TRUSTED_WIFI_WITH_LOCATION(
        val wifiInfo: WifiInfo?,
        val location: Location,
        val callback: (response: EvroVioResponse<Unit, AppLockError>) -> Unit
    ) :
        APP_LOCK<Unit>(callback)

    /**
     * The network is named by both bssid and ssid strings rather than by a WifiInfo.
     */
    class CMD_REMOVE_TRUSTED_WIFI(
        val bssid: String,
        val ssid: String,
        val callback: (response: EvroVioResponse<Unit, AppLockError>) -> Unit
    ) :
        APP_LOCK<Unit>(callback)

    class CMD_GET_TRUSTED_WIFIS(val callback: (response: EvroVioResponse<List<TrustedWifi>, AppLockError>) -> Unit) :
        APP_LOCK<List<TrustedWifi>>(callback)

    /**
     * Takes the same LockMode type that CMD_GET_LOCK_MODE returns, so a value that was read can be
     * passed back unchanged.
     */
    class CMD_SET_LOCK_MODE(
        val lockMode: LockMode,
        val callback: (response: EvroVioResponse<Unit, AppLockError>) -> Unit
    ) :
        APP_LOCK<Unit>(callback)

    class CMD_DELETE_SAVED_PHOTO(
        val fileName: String,
        val callback: (response: EvroVioResponse<Unit, AppLockError>) -> Unit
    ) :
        APP_LOCK<Unit>(callback)

    class CMD_GET_ALL_SAVED_PHOTOS(val callback: (response: EvroVioResponse<List<PhotoDetails>, AppLockError>) -> Unit) :
        APP_LOCK<List<PhotoDetails>>(callback)

    class CMD_GET_UPLOAD_PHOTOS_STATUS(val callback: (response: EvroVioResponse<Boolean, AppLockError>) -> Unit) :
        APP_LOCK<Boolean>(callback)

    class CMD_SET_UPLOAD_PHOTOS_STATUS(
        val enabled: Boolean,
        val callback: (response: EvroVioResponse<Unit, AppLockError>) -> Unit
    ) :
        APP_LOCK<Unit>(callback)

    /**
     * Not a command: it extends Events and has no callback. It carries the package, a Boolean
     * status, the UnlockType and photoDetails, which may be null.
     */
    class EVT_APP_UNLOCK(
        val packageName: String,
        val status: Boolean,
        val photoDetails: PhotoDetails?,
        val unlockType: UnlockType
    ) :
        Events()
}
