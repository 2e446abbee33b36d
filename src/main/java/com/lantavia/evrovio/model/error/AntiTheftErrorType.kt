package com.lantavia.evrovio.model.error

import com.lantavia.evrovio.model.error.mapper.ErrorCode

/**
 * Wire code of the anti-theft errors sent to the Dart side: one code for all of them.
 */
enum class AntiTheftErrorType(val code: String) : ErrorCode {
    ANTI_THEFT_ERROR("antiTheftError");

    override val errorCode: String get() = code
}
