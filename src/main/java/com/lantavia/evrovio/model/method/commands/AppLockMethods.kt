package com.lantavia.evrovio.model.method.commands

/**
 * Method names of the app lock calls on the "evrovio" channel.
 */
enum class AppLockMethods(val methodName: String) {
    GET_MISSING_PERMISSIONS("getMissingPermissions"),
    IS_PIN_SET("isPinSet"),
    SET_PIN("setPin"),
    GET_SNAP_PHOTO_STATUS("getSnapPhotoStatus"),
    SET_SNAP_PHOTO_STATUS("setSnapPhotoStatus"),
    GET_UPLOAD_PHOTO_STATUS("getUploadPhotoStatus"),
    SET_UPLOAD_PHOTO_STATUS("setUploadPhotoStatus"),
    GET_USE_BIOMETRICS("getUseBiometrics"),
    SET_USE_BIOMETRICS("setUseBiometrics"),
    DELETE_SAVED_PHOTO("deleteSavedPhoto"),
    GET_ALL_SAVED_PHOTOS("getAllSavedPhotos"),
    LOCK_APP("lockApp"),
    UNLOCK_APP("unlockApp"),
    IS_ANY_APP_LOCKED("isAnyAppLocked"),
    GET_ALL_APPS("getAllApps"),
    SET_LOCK_MODE("setLockMode"),
    GET_LOCK_MODE("getLockMode"),
    SET_USE_RANDOM_KEYBOARD_STATUS("setUseRandomKeyboardStatus"),
    GET_USE_RANDOM_KEYBOARD_STATUS("getUseRandomKeyboardStatus"),
    SET_SMART_WIFI_STATUS("setSmartWifiStatus"),
    GET_SMART_WIFI_STATUS("getSmartWifiStatus"),
    IS_CURRENT_WIFI_TRUSTED("isCurrentWifiTrusted"),
    ADD_CURRENT_WIFI_TRUSTED("addCurrentWifiTrusted"),
    REMOVE_CURRENT_WIFI_TRUSTED("removeCurrentWifiTrusted"),
    GET_CURRENT_WIFI_SSID("getCurrentWifiSsid"),
    ADD_TRUSTED_WIFI("addTrustedWifi"),
    UPDATE_TRUSTED_WIFI_WITH_LOCATION("updateTrustedWifiWithLocation"),
    REMOVE_TRUSTED_WIFI("removeTrustedWifi"),
    GET_TRUSTED_WIFIS("getTrustedWifis"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * The lookup compares against methodName, not the constant name. Unknown or null input
         * gives NOT_SUPPORTED.
         */
        fun fromString(methodName: String?): AppLockMethods {
            return values().firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
        }
    }
}
