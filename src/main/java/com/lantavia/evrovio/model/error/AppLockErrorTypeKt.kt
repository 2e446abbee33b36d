package com.lantavia.evrovio.model.error

import com.lantavia.epaassdk.core.AppLockError

/**
 * Exhaustive with no else, so a new AppLockError case must be mapped here.
 */
fun AppLockError.mapErrorCode(): AppLockErrorType =
    when (this) {
        AppLockError.PINError.PINIsNullOrEmpty -> AppLockErrorType.PIN_IS_NULL_OR_EMPTY
        AppLockError.PINError.PINTooShort -> AppLockErrorType.PIN_TOO_SHORT
        AppLockError.PINError.PINTooLong -> AppLockErrorType.PIN_TOO_LONG
        AppLockError.PINError.PINContainsLetters -> AppLockErrorType.PIN_CONTAINS_LETTERS
        AppLockError.WifiError.NoWifiConnection -> AppLockErrorType.NO_WIFI_CONNECTION
        AppLockError.WifiError.WifiServiceNotAvailable -> AppLockErrorType.WIFI_SERVICE_NOT_AVAILABLE
        AppLockError.WifiError.MissingLocationPermissions -> AppLockErrorType.MISSING_LOCATION_PERMISSIONS
        AppLockError.BiometricsError.HardwareNotAvailable -> AppLockErrorType.BIOMETRICS_HARDWARE_NOT_AVAILABLE
        AppLockError.SnapPhotoError.HardwareNotAvailable -> AppLockErrorType.CAMERA_HARDWARE_NOT_AVAILABLE
        AppLockError.SnapPhotoError.MissingCameraPermission -> AppLockErrorType.MISSING_CAMERA_PERMISSION
    }
