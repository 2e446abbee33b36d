/*
 * Fixed set of singleton error cases, each a subtype of EvroVioError.
 */
package com.lantavia.epaassdk.core

sealed class FentaRelError : EvroVioError() {
    object AlreadyStarted : FentaRelError()
    object AlreadyInstalled : FentaRelError()
    object NoVpnPermission : FentaRelError()
    object Unknown : FentaRelError()
}
