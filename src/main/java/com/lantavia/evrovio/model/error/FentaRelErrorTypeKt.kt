/*
 * Converts an SDK FentaRelError into the local FentaRelErrorType; with no else branch, the when
 * must cover every FentaRelError case to compile.
 */
package com.lantavia.evrovio.model.error

import com.lantavia.epaassdk.core.FentaRelError

fun FentaRelError.mapErrorCode(): FentaRelErrorType =
    when (this) {
        FentaRelError.AlreadyStarted -> FentaRelErrorType.ALREADY_STARTED
        is FentaRelError.NoVpnPermission -> FentaRelErrorType.NO_VPN_PERMISSION
        is FentaRelError.AlreadyInstalled -> FentaRelErrorType.ALREADY_INSTALLED
        FentaRelError.Unknown -> FentaRelErrorType.UNKNOWN_ERROR
    }
