package vpn.mapper

import app.config.SdkConfiguration
import app.mapper.UserAccountFactory
import app.vpn.config.UserAccount

/** The account of a VPN API answer (its account type code, email and subscription end). */
object AccountMapper {

    fun toUserAccount(
        sdkConfiguration: SdkConfiguration,
        accountType: Int,
        email: String,
        subscriptionEndingEpoch: Long
    ): UserAccount = UserAccountFactory.create(sdkConfiguration, accountType, email, subscriptionEndingEpoch)
}
