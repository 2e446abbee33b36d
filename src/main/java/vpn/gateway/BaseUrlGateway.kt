/*
 * Answers access-token requests with a one-value flow holding the partner configuration's email
 * domain, read on each call.
 */
package vpn.gateway

import app.config.SdkConfiguration
import kotlinx.coroutines.flow.Flow
import vpn.api.AccessTokenService
import app.flow.singleValueFlow

internal class BaseUrlGateway(
    private val sdkConfiguration: SdkConfiguration
) : AccessTokenService {
    override fun getAccessToken(): Flow<String> = singleValueFlow(sdkConfiguration.partnerConfiguration.emailDomain)
}
