package com.lantavia.evrovio.model.error

import com.lantavia.epaassdk.core.BelbeDexError

/**
 * One code per BelbeDexError; data carried by an error is dropped.
 */
fun BelbeDexError.mapErrorCode(): ChatProtectionErrorType =
    when (this) {
        BelbeDexError.MissingAccessibilityPermission -> ChatProtectionErrorType.MISSING_ACCESSIBILITY_PERMISSION
        BelbeDexError.AlreadyInitialized -> ChatProtectionErrorType.ALREADY_INITIALIZED
        BelbeDexError.EmptyUrl -> ChatProtectionErrorType.EMPTY_URL
    }
