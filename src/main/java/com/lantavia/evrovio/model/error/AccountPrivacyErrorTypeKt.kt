package com.lantavia.evrovio.model.error

import com.lantavia.epaassdk.core.AccountPrivacyError

/**
 * One code per AccountPrivacyError; data carried by an error is dropped.
 */
fun AccountPrivacyError.mapErrorCode(): AccountPrivacyErrorType =
    when (this) {
        is AccountPrivacyError.Unknown -> AccountPrivacyErrorType.UNKNOWN
        AccountPrivacyError.InvalidParameterEmail -> AccountPrivacyErrorType.INVALID_PARAMETER_EMAIL
        AccountPrivacyError.InvalidPair -> AccountPrivacyErrorType.INVALID_PAIR
        AccountPrivacyError.InvalidCode -> AccountPrivacyErrorType.INVALID_CODE
        AccountPrivacyError.LimitReached -> AccountPrivacyErrorType.LIMIT_REACHED
        AccountPrivacyError.ForeverLimitReached -> AccountPrivacyErrorType.FOREVER_LIMIT_REACHED
        AccountPrivacyError.ResendLimitReached -> AccountPrivacyErrorType.RESEND_LIMIT_REACHED
        AccountPrivacyError.DuplicateEmail -> AccountPrivacyErrorType.DUPLICATE_EMAIL
        AccountPrivacyError.EmailBanned -> AccountPrivacyErrorType.EMAIL_BANNED
        AccountPrivacyError.EmailNotFound -> AccountPrivacyErrorType.EMAIL_NOT_FOUND
    }
