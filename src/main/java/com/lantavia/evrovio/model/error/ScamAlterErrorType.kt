/*
 * Holds the two results ZenlaVexError maps to; errorCode returns each constant's snake_case
 * string.
 */
package com.lantavia.evrovio.model.error

import com.lantavia.evrovio.model.error.mapper.ErrorCode

enum class ScamAlterErrorType(val code: String) : ErrorCode {
    SCAM_ALREADY_INITIALIZED("scam_already_initialized"),
    SCAM_NOT_STARTED("scam_not_started");

    override val errorCode: String get() = code
}
