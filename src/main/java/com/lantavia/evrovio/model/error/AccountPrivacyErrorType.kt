package com.lantavia.evrovio.model.error

import com.lantavia.evrovio.model.error.mapper.ErrorCode

/**
 * Wire codes of the AccountPrivacyError values sent to the Dart side.
 */
enum class AccountPrivacyErrorType(val code: String) : ErrorCode {
    UNKNOWN("unknown"),
    INVALID_PARAMETER_EMAIL("invalidParameterEmail"),
    INVALID_PAIR("invalidPair"),
    INVALID_CODE("invalidCode"),
    LIMIT_REACHED("limitReached"),
    FOREVER_LIMIT_REACHED("foreverLimitReached"),
    RESEND_LIMIT_REACHED("resendLimitReached"),
    DUPLICATE_EMAIL("duplicateEmail"),
    EMAIL_BANNED("emailBanned"),
    EMAIL_NOT_FOUND("emailNotFound");

    override val errorCode: String get() = code
}
