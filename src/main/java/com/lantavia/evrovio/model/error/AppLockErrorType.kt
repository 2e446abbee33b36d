package com.lantavia.evrovio.model.error

import com.lantavia.evrovio.model.error.mapper.ErrorCode

/**
 * Codes of the app lock feature errors as Dart receives them.
 */
enum class AppLockErrorType(val code: String) : ErrorCode {
    PIN_IS_NULL_OR_EMPTY("pinIsNullOrEmpty"),
    PIN_TOO_SHORT("pinTooShort"),
    PIN_TOO_LONG("pinTooLong"),
    PIN_CONTAINS_LETTERS("pinContainsLetters"),
    NO_WIFI_CONNECTION("noWifiConnection"),
    WIFI_SERVICE_NOT_AVAILABLE("wifiServiceNotAvailable"),
    MISSING_LOCATION_PERMISSIONS("missingLocationPermissions"),
    BIOMETRICS_HARDWARE_NOT_AVAILABLE("biometricsHardwareNotAvailable"),
    CAMERA_HARDWARE_NOT_AVAILABLE("cameraHardwareNotAvailable"),
    MISSING_CAMERA_PERMISSION("missingCameraPermission");

    override val errorCode: String get() = code
}
