package com.lantavia.evrovio.model

import com.lantavia.epaassdk.cloudcomm.SubscriptionInfo
import com.lantavia.epaassdk.cloudcomm.SubscriptionStatus
import com.lantavia.epaassdk.core.Events

/**
 * ACCOUNT.EVT_SUBSCRIPTION_CHANGED as it is reported to the Dart side: the subscription on success, the error code
 * and message otherwise.
 */
data class OPEventSubscriptionChanged(
    val appId: String? = null,
    val status: SubscriptionStatus? = null,
    val subscriptionInfo: SubscriptionInfo? = null,
    val error: String? = null,
    val errorMessage: String? = null,
) : Events()
