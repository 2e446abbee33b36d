package app.mapper

import app.config.SdkConfiguration
import app.vpn.config.UserAccount

/**
 * Builds a [UserAccount] from a stored or received account status code, read through the VPN
 * API's [app.config.AccountTypes]: active and capped codes are named by their maps, any other
 * code takes the suspended name or the unknown one.
 */
object UserAccountFactory {

    fun create(
        sdkConfiguration: SdkConfiguration,
        accountType: Int,
        email: String,
        subscriptionEndEpoch: Long
    ): UserAccount {
        val types = sdkConfiguration.vpnApi.accountTypes
        val name = types.activeTypes[accountType]
            ?: types.cappedTypes[accountType]
            ?: types.suspendedTypes[accountType]
            ?: types.unknownError
        return UserAccount(
            type = accountType,
            name = name,
            capReached = types.cappedTypes.containsKey(accountType),
            isActive = types.activeTypes.containsKey(accountType),
            email = email,
            subscriptionExpiresEpoch = subscriptionEndEpoch
        )
    }
}
