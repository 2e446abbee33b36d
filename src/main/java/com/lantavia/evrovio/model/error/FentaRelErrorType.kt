/*
 * Enumerates FentaRel failure kinds, each exposing its fixed string code through the ErrorCode
 * interface's errorCode property.
 */
package com.lantavia.evrovio.model.error

import com.lantavia.evrovio.model.error.mapper.ErrorCode

enum class FentaRelErrorType(val code: String) : ErrorCode {
    ALREADY_STARTED("alreadyStarted"),
    NO_VPN_PERMISSION("vpn"),
    ALREADY_INSTALLED("alreadyInstalled"),
    UNKNOWN_ERROR("unknownError");

    override val errorCode: String get() = code
}
