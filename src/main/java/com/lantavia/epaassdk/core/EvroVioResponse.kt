package com.lantavia.epaassdk.core

/**
 * Result of an SDK call: either Success with the value or Error with the reason. Both type
 * arguments are covariant, so a Success fits any error type and an Error fits any value type.
 */
sealed class EvroVioResponse<out T, out E : EvroVioError> {

    class Success<out T>(data: T) : EvroVioResponse<T, Nothing>() {
        val response: T = data

        override fun toString(): String = "Success(response=$response)"
    }

    class Error<out E : EvroVioError>(val error: EvroVioResponseError<E>) : EvroVioResponse<Nothing, E>() {
        override fun toString(): String = "Error(${error.message})"
    }
}
