package com.lantavia.epaassdk.core

/**
 * Base of every feature error carried by EvroVioResponseError.Feature. It is a Throwable, so a
 * subtype may hand on a message and a cause.
 */
open class EvroVioError : Throwable() {

    companion object {
        /**
         * Maps a result code of the cloud to a ServerError, or null when the code is not one the
         * server-error table knows; callers then report it as an HTTP error with the raw code.
         */
        fun getServerError(code: Int): ServerError? =
            when (code) {
                CODE_NO_SUBSCRIPTION -> ServerError.NoSubscription
                CODE_NO_AVAILABLE_SLOTS -> ServerError.NoAvailableSlots
                CODE_WRONG_CREDENTIALS -> ServerError.WrongCredentials
                ServerError.Other.E_UNKNOWN_COMMUNICATION_PROBLEM,
                ServerError.Other.E_HTTP_UNKNOWN_HOST_EXCEPTION,
                ServerError.Other.E_SOCKET_TIMEOUT,
                ServerError.Other.E_CONNECTION_TIMEOUT,
                ServerError.Other.E_SSL_HANDSHAKE_EXCEPTION,
                ServerError.Other.E_INTERNAL_PROGRAMMING_ERROR,
                ServerError.Other.E_READING_RESPONSE_BODY,
                ServerError.Other.E_MALFORMED_SERVER_RESPONSE,
                ServerError.Other.E_NO_HTTP_RESPONSE_EXCEPTION,
                CODE_INVALID_PARTNER_USER_TOKEN -> ServerError.Other(code)
                else -> null
            }

        // Subscription and login result codes of the cloud, as SubscriptionApi and LoginApi read them.
        private const val CODE_NO_SUBSCRIPTION = 2002
        private const val CODE_NO_AVAILABLE_SLOTS = 2003
        private const val CODE_WRONG_CREDENTIALS = -4002
        private const val CODE_INVALID_PARTNER_USER_TOKEN = 1017
    }
}
