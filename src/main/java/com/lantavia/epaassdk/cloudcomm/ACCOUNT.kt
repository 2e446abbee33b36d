package com.lantavia.epaassdk.cloudcomm

import com.lantavia.epaassdk.core.EvroVioError
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.Events

/**
 * Account events sent through the event bridge to SDK clients.
 */
public sealed class ACCOUNT : Events() {
    /**
     * This event is triggered when the account information is changed.
     *
     * @param accountInfo The updated account information.
     */
    public class EVT_ACCOUNT_INFO_CHANGED(public val accountInfo: AccountInfo) : ACCOUNT()

    /**
     * This event is triggered when the subscription changes.
     *
     * @param appId Client application ID for subscription.
     * @param subscriptionResponse The subscription response, which can either be a success with the subscription information or an error.
     * @param status The new subscription status.
     */
    public class EVT_SUBSCRIPTION_CHANGED(public val appId: String,
                                   public val subscriptionResponse: EvroVioResponse<SubscriptionInfo, EvroVioError>,
                                   public val status: SubscriptionStatus) : ACCOUNT()

    /**
     * This event is triggered when the user uses wrong credentials to log in.
     *
     * @param reason The reason for the wrong credentials.
     */
    public class EVT_WRONG_CREDENTIALS(public val reason: WrongCredentialsReason?) : ACCOUNT()
}
