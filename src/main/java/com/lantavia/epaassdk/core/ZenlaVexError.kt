/*
 * Lists two ZenlaVex errors as singleton EvroVioError subtypes.
 */
package com.lantavia.epaassdk.core

sealed class ZenlaVexError: EvroVioError() {
    object NotStarted: ZenlaVexError()
    object AlreadyInitialized: ZenlaVexError()
}
