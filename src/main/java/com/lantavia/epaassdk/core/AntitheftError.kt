package com.lantavia.epaassdk.core

/**
 * Errors reported by the antitheft module; each case is an object, so it can be compared by
 * identity.
 */
sealed class AntitheftError : EvroVioError() {
    sealed class SnapPhotoError : AntitheftError() {
        object HardwareNotAvailable : SnapPhotoError()
        object MissingCameraPermission : SnapPhotoError()
    }

    object StartAlertSoundError : AntitheftError()
    object StopAlertSoundError : AntitheftError()
}
