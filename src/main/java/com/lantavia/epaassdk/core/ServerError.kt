/*
 * Models server failures as a sealed hierarchy: three singleton cases plus Other, which carries a
 * numeric code. Other maps its code to a fixed description once, when it is constructed. message
 * turns any case into readable text.
 */
package com.lantavia.epaassdk.core

/**
 * This class represents errors that may arise during server communication.
 */
sealed class ServerError {
    object NoAvailableSlots : ServerError()

    object NoSubscription : ServerError()
    object WrongCredentials : ServerError()
    /**
     * Other is a plain class, so two instances with the same code are not equal. Compare them by
     * code.
     */
    class Other(val code: Int) : ServerError() {
        companion object {
            const val E_UNKNOWN_COMMUNICATION_PROBLEM = -101
            const val E_HTTP_UNKNOWN_HOST_EXCEPTION = -102
            const val E_SOCKET_TIMEOUT = -103
            const val E_CONNECTION_TIMEOUT = -104
            const val E_SSL_HANDSHAKE_EXCEPTION = -105
            const val E_INTERNAL_PROGRAMMING_ERROR = -106
            const val E_READING_RESPONSE_BODY = -107
            const val E_MALFORMED_SERVER_RESPONSE = -108
            const val E_NO_HTTP_RESPONSE_EXCEPTION = -109
        }

        /**
         * The description is computed once, in the constructor. Any code not listed gets the same
         * text as E_UNKNOWN_COMMUNICATION_PROBLEM. For example, Other(-103) gives "Socket
         * timeout", and its message is "code: -103; Socket timeout".
         */
        val description =
            when (code) {
                E_UNKNOWN_COMMUNICATION_PROBLEM -> "Unknown communication problem"
                E_HTTP_UNKNOWN_HOST_EXCEPTION -> "Unknown host exception"
                E_SOCKET_TIMEOUT -> "Socket timeout"
                E_CONNECTION_TIMEOUT -> "Connection timeout"
                E_SSL_HANDSHAKE_EXCEPTION -> "SSL Handshake exception"
                E_INTERNAL_PROGRAMMING_ERROR -> "Internal error"
                E_READING_RESPONSE_BODY -> "Error reading response"
                E_MALFORMED_SERVER_RESPONSE -> "Malformed response"
                E_NO_HTTP_RESPONSE_EXCEPTION -> "No response"
                1017 -> "Invalid partner user token"
                else -> "Unknown communication problem"
            }
    }

    /**
     * The when covers every subclass of the sealed class, so adding a new subclass requires a new
     * branch here.
     */
    val message: String
        get() =
            when (this) {
                is NoSubscription -> "No subscription was found."
                is WrongCredentials -> "Wrong credentials."
                is NoAvailableSlots -> "No available slots."
                is Other -> "code: ${this.code}; ${this.description}"
            }

    companion object {
        /**
         * This is a getter, so each read builds a new Other instance.
         */
        val unknownError: Other
            get() = Other(Other.E_UNKNOWN_COMMUNICATION_PROBLEM)
    }
}
