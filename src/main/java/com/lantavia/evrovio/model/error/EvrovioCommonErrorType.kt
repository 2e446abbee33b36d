package com.lantavia.evrovio.model.error

import com.lantavia.evrovio.model.error.mapper.ErrorCode

/**
 * Codes of the errors every feature shares (login, HTTP, server and subscription state); feature
 * errors without a code of their own report UNKNOWN_ERROR.
 */
enum class EvrovioCommonErrorType(val code: String) : ErrorCode {
    NOT_LOGGED_IN("notLoggedIn"),
    HTTP("http"),
    SERVER_ERROR("serverError"),
    NO_SUBSCRIPTION("noSubscription"),
    WRONG_CREDENTIALS("wrongCredentials"),
    NO_AVAILABLE_SLOTS("noAvailableSlots"),
    UNKNOWN_ERROR("unknownError");

    override val errorCode: String get() = code
}
