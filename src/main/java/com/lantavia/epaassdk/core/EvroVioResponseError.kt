package com.lantavia.epaassdk.core

/**
 * Every error kind is a subclass here, so getMessage can match them exhaustively; only Feature
 * carries a type argument of its own, the rest fix it to Nothing, so they fit a response of any
 * feature error type.
 */
sealed class EvroVioResponseError<out T : EvroVioError> {

    class Http(val code: Int) : EvroVioResponseError<Nothing>()

    class Server(val error: ServerError) : EvroVioResponseError<Nothing>()

    sealed class InvalidConfiguration(val parameter: String) : EvroVioResponseError<Nothing>() {
        object PartnerId : InvalidConfiguration("partnerId")
        object AppId : InvalidConfiguration("appId")
        object NimbusClientId : InvalidConfiguration("nimbusClientId")
        object SenderId : InvalidConfiguration("senderId")

        object Context : InvalidConfiguration("context")

        class FeatureConfiguration(val featureName: String, val reason: String) :
            InvalidConfiguration("featureConfiguration")
    }

    object NotLoggedIn : EvroVioResponseError<Nothing>()

    object InvalidParameters : EvroVioResponseError<Nothing>()

    class Feature<T : EvroVioError>(val error: T) : EvroVioResponseError<T>()

    val message: String get() {
        /**
         * FeatureConfiguration must be matched before its parent InvalidConfiguration, otherwise
         * it would print "Missing featureConfiguration." and lose the feature name and reason.
         */
        return when (this) {
            is Http -> "[HTTP Error]: (code: $code)."
            is Server -> "[Server Error]: ${error}."
            is Feature -> "[Action Error]: ${error}."
            is NotLoggedIn -> "Not logged in."
            is InvalidParameters -> "Invalid parameters."
            is InvalidConfiguration.FeatureConfiguration -> "Invalid feature configuration for $featureName. Reason: $reason"
            is InvalidConfiguration -> "Missing $parameter."
        }
    }
}
