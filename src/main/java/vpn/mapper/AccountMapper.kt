package vpn.mapper

import app.config.SdkConfiguration
import app.vpn.config.UserAccount

/**
 * Builds the account from the VPN API's account type code, read with the SDK's account types:
 * its name, whether it is active, whether it has reached its traffic cap.
 */
object AccountMapper {

    fun toUserAccount(
        sdkConfiguration: SdkConfiguration,
        accountType: Int,
        email: String,
        subscriptionEndingEpoch: Long
    ): UserAccount {
        val types = sdkConfiguration.vpnApi.accountTypes
        val name = types.activeTypes[accountType] ?: types.cappedTypes[accountType]
            ?: types.suspendedTypes[accountType] ?: types.unknownError
        return UserAccount(
            type = accountType,
            name = name,
            capReached = accountType in types.cappedTypes,
            isActive = accountType in types.activeTypes || accountType in types.cappedTypes,
            email = email,
            subscriptionExpiresEpoch = subscriptionEndingEpoch
        )
    }
}
