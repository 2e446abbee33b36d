package com.lantavia.epaassdk.core

/**
 * Errors reported by account privacy; Unknown keeps the raw result code that had no case of its
 * own.
 */
sealed class AccountPrivacyError : EvroVioError() {
    class Unknown(val code: Int) : AccountPrivacyError()
    object InvalidParameterEmail : AccountPrivacyError()
    object InvalidPair : AccountPrivacyError()
    object InvalidCode : AccountPrivacyError()
    object LimitReached : AccountPrivacyError()
    object ForeverLimitReached : AccountPrivacyError()
    object ResendLimitReached : AccountPrivacyError()
    object DuplicateEmail : AccountPrivacyError()
    object EmailBanned : AccountPrivacyError()
    object EmailNotFound : AccountPrivacyError()
}
