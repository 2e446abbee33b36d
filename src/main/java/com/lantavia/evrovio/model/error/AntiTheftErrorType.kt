package com.lantavia.evrovio.model.error

import com.lantavia.evrovio.model.error.mapper.ErrorCode

/**
 * Every anti-theft feature error reaches Dart with the one code "antiTheftError".
 */
enum class AntiTheftErrorType(val code: String) : ErrorCode {
    ANTI_THEFT_ERROR("antiTheftError");

    override val errorCode: String get() = code
}
