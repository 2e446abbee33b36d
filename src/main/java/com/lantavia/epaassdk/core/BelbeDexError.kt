package com.lantavia.epaassdk.core

/**
 * Errors reported by chat protection.
 */
sealed class BelbeDexError : EvroVioError() {
    object MissingAccessibilityPermission : BelbeDexError()
    object AlreadyInitialized : BelbeDexError()
    object EmptyUrl : BelbeDexError()
}
