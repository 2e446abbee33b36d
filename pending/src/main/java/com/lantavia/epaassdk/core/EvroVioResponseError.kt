package com.lantavia.epaassdk.core

/**
 * Every error kind is a subclass here, so getMessage can match them exhaustively; only Feature
 * carries a type argument of its own, the rest fix it to EvroVioError.
 */
sealed class EvroVioResponseError<T : EvroVioError> {

    class Http(val code: Int) : EvroVioResponseError<EvroVioError>()

    class Server(val error: ServerError) : EvroVioResponseError<EvroVioError>()

    sealed class InvalidConfiguration(val parameter: String) : EvroVioResponseError<EvroVioError>() {
        object PartnerId : InvalidConfiguration("partnerId")
        object AppId : InvalidConfiguration("appId")
        object NimbusClientId : InvalidConfiguration("nimbusClientId")
        object SenderId : InvalidConfiguration("senderId")

        object Context : InvalidConfiguration("context")

        class FeatureConfiguration(val featureName: String, val reason: String) :
            InvalidConfiguration("featureConfiguration")
    }

    object NotLoggedIn : EvroVioResponseError<EvroVioError>()

    object InvalidParameters : EvroVioResponseError<EvroVioError>()

    class Feature<T : EvroVioError>(val error: T) : EvroVioResponseError<T>()

    fun getMessage(): String {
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
