package com.lantavia.epaassdk.core

/**
 * Errors reported by the app lock module, grouped by the setting they concern, so a request can
 * declare only the group it may fail with.
 */
sealed class AppLockError : EvroVioError() {
    sealed class PINError : AppLockError() {
        object PINIsNullOrEmpty : PINError()
        object PINTooShort : PINError()
        object PINTooLong : PINError()
        object PINContainsLetters : PINError()
    }

    sealed class WifiError : AppLockError() {
        object NoWifiConnection : WifiError()
        object WifiServiceNotAvailable : WifiError()
        object MissingLocationPermissions : WifiError()
    }

    sealed class BiometricsError : AppLockError() {
        object HardwareNotAvailable : BiometricsError()
    }

    sealed class SnapPhotoError : AppLockError() {
        object HardwareNotAvailable : SnapPhotoError()
        object MissingCameraPermission : SnapPhotoError()
    }
}
