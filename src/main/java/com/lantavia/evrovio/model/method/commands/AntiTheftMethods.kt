package com.lantavia.evrovio.model.method.commands

/**
 * Method names of the anti-theft calls on the "evrovio" channel. Every handler sees every call, so the
 * photo calls that app lock also answers carry an "AntiTheft" suffix here.
 */
enum class AntiTheftMethods(val methodName: String) {
    CLEAR_SETTINGS("clearSettings"),
    DELETE_SAVED_PHOTO("deleteSavedPhotoAntiTheft"),
    ENABLE_DEVICE_ADMIN("enableDeviceAdmin"),
    GET_ALL_SAVED_PHOTOS("getAllSavedPhotosAntiTheft"),
    GET_DEVICE_ADMIN_STATE("getDeviceAdminState"),
    GET_MISSING_PERMISSIONS("getNeededPermissions"),
    GET_SNAP_PHOTO_STATUS("getSnapPhotoStatusAntiTheft"),
    GET_UPLOAD_PHOTO_STATUS("getUploadPhotoStatusAntiTheft"),
    IS_DEVICE_LOCK_SCREEN_SET("isDeviceLockScreenSet"),
    IS_LOCATE_ENABLED("isLocateEnabled"),
    IS_LOCATION_ENABLED("isLocationEnabled"),
    IS_LOCK_ENABLED("isLockEnabled"),
    IS_WIPE_ENABLED("isWipeEnabled"),
    NEED_PERMISSIONS("needPermissions"),
    SAVE_LOCATE_STATE("saveLocateState"),
    SAVE_LOCK_STATE("saveLockState"),
    SAVE_SETTINGS("saveSettings"),
    SAVE_WIPE_STATE("saveWipeState"),
    SET_SNAP_PHOTO_STATUS("setSnapPhotoStatusAntiTheft"),
    SET_UPLOAD_PHOTO_STATUS("setUploadPhotoStatusAntiTheft"),
    SET_SCREAM_SOUND_FILE_NAME("setScreamSoundFileName"),
    START_ALERT_SOUND("startAlertSound"),
    STOP_ALERT_SOUND("stopAlertSound"),
    SETUP_ANTI_THEFT_FEATURE_SETTINGS("setupAntiTheftFeatureSettings"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * The lookup compares against methodName, not the constant name. Unknown or null input
         * gives NOT_SUPPORTED.
         */
        fun fromString(methodName: String?): AntiTheftMethods {
            return values().firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
        }
    }
}
