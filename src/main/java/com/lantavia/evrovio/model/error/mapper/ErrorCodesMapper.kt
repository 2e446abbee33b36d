/*
 * Turns an SDK response error into a string error code. The outer when sorts the error by kind and
 * each branch picks a value exposing errorCode, which is read once at the end. Server errors map
 * to fixed common types, and feature errors go to the per-feature mapErrorCode extensions.
 * Anything unmatched ends as UNKNOWN_ERROR.
 */
package com.lantavia.evrovio.model.error.mapper

import com.lantavia.evrovio.model.error.AntiTheftErrorType
import com.lantavia.evrovio.model.error.EvrovioCommonErrorType
import com.lantavia.evrovio.model.error.mapErrorCode
import com.lantavia.epaassdk.core.AccountPrivacyError
import com.lantavia.epaassdk.core.AntimalwareError
import com.lantavia.epaassdk.core.AntitheftError
import com.lantavia.epaassdk.core.PelriDorError
import com.lantavia.epaassdk.core.AppLockError
import com.lantavia.epaassdk.core.BelbeDexError
import com.lantavia.epaassdk.core.EvroVioError
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.ZenlaVexError
import com.lantavia.epaassdk.core.ServerError
import com.lantavia.epaassdk.core.FentaRelError
import com.lantavia.epaassdk.pcaas.PCaaSError
import com.lantavia.epaassdk.vpn.VpnError

fun <T: EvroVioError> EvroVioResponseError<T>.getCode(): String {
    return when (this) {
        is EvroVioResponseError.NotLoggedIn -> EvrovioCommonErrorType.NOT_LOGGED_IN
        is EvroVioResponseError.Http -> EvrovioCommonErrorType.HTTP
        is EvroVioResponseError.InvalidConfiguration -> mapErrorCode()
        is EvroVioResponseError.Server -> {
            // This when has no else branch, so the compiler makes it cover every ServerError case.
            // A new ServerError subtype therefore needs a branch here before this compiles.
            when (this.error) {
                is ServerError.NoSubscription -> EvrovioCommonErrorType.NO_SUBSCRIPTION
                is ServerError.WrongCredentials -> EvrovioCommonErrorType.WRONG_CREDENTIALS
                is ServerError.Other -> EvrovioCommonErrorType.SERVER_ERROR
                is ServerError.NoAvailableSlots -> EvrovioCommonErrorType.NO_AVAILABLE_SLOTS
            }
        }
        is EvroVioResponseError.Feature -> {
            // The checks run in order and the first matching type wins. Any feature error type not
            // listed falls to UNKNOWN_ERROR.
            when (val error = this.error) {
                is PCaaSError -> error.mapErrorCode()
                is FentaRelError -> error.mapErrorCode()
                is ZenlaVexError -> error.mapErrorCode()
                is AntitheftError -> AntiTheftErrorType.ANTI_THEFT_ERROR
                is AppLockError -> error.mapErrorCode()
                is AntimalwareError -> error.mapErrorCode()
                is AccountPrivacyError -> error.mapErrorCode()
                is BelbeDexError -> error.mapErrorCode()
                is PelriDorError -> error.mapErrorCode()
                is VpnError -> error.mapErrorCode()
                else -> EvrovioCommonErrorType.UNKNOWN_ERROR
            }
        }
        else -> EvrovioCommonErrorType.UNKNOWN_ERROR
    }.errorCode
}
