package com.lantavia.evrovio.model.error

import com.lantavia.evrovio.model.error.mapper.ErrorCode

/**
 * Wire codes of the BelbeDexError values sent to the Dart side.
 */
enum class ChatProtectionErrorType(val code: String) : ErrorCode {
    MISSING_ACCESSIBILITY_PERMISSION("missingAccessibilityPermission"),
    ALREADY_INITIALIZED("alreadyInitialized"),
    EMPTY_URL("emptyUrl");

    override val errorCode: String get() = code
}
