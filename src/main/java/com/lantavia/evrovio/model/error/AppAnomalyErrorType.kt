package com.lantavia.evrovio.model.error

import com.lantavia.evrovio.model.error.mapper.ErrorCode

/**
 * Wire codes of the PelriDorError values sent to the Dart side.
 */
enum class AppAnomalyErrorType(val code: String) : ErrorCode {
    MISSING_ACCESSIBILITY_PERMISSION("missingAccessibilityPermission"),
    INITIALIZATION_FAILED("initializationFailed"),
    EMPTY_PACKAGE_NAME("emptyPackageName");

    override val errorCode: String get() = code
}
