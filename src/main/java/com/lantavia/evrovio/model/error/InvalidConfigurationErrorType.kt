package com.lantavia.evrovio.model.error

import com.lantavia.evrovio.model.error.mapper.ErrorCode

/**
 * Codes of the configuration errors that initialize reports, one per missing or invalid parameter.
 */
enum class InvalidConfigurationErrorType(val code: String) : ErrorCode {
    PARTNER_ID("invalidPartnerId"),
    APP_ID("invalidAppId"),
    NIMBUS_CLIENT_ID("invalidNimbusClientId"),
    SENDER_ID("invalidSenderId"),
    CONTEXT("invalidContext"),
    FEATURE_CONFIGURATION("invalidFeatureConfiguration");

    override val errorCode: String get() = code
}
