package com.lantavia.epaassdk.core

/**
 * Errors reported by the app anomaly module.
 */
sealed class PelriDorError : EvroVioError() {
    object MissingAccessibilityPermission : PelriDorError()
    object InitializationFailed : PelriDorError()
    object EmptyPackageName : PelriDorError()
}
