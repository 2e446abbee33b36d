package com.lantavia.evrovio.model.error

import com.lantavia.epaassdk.core.EvroVioResponseError

/**
 * One code per invalid configuration parameter; a feature configuration's name and reason are dropped.
 */
fun EvroVioResponseError.InvalidConfiguration.mapErrorCode(): InvalidConfigurationErrorType =
    when (this) {
        EvroVioResponseError.InvalidConfiguration.PartnerId -> InvalidConfigurationErrorType.PARTNER_ID
        EvroVioResponseError.InvalidConfiguration.AppId -> InvalidConfigurationErrorType.APP_ID
        EvroVioResponseError.InvalidConfiguration.NimbusClientId -> InvalidConfigurationErrorType.NIMBUS_CLIENT_ID
        EvroVioResponseError.InvalidConfiguration.SenderId -> InvalidConfigurationErrorType.SENDER_ID
        EvroVioResponseError.InvalidConfiguration.Context -> InvalidConfigurationErrorType.CONTEXT
        is EvroVioResponseError.InvalidConfiguration.FeatureConfiguration -> InvalidConfigurationErrorType.FEATURE_CONFIGURATION
    }
