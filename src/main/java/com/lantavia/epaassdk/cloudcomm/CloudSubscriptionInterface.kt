package com.lantavia.epaassdk.cloudcomm

import com.lantavia.epaassdk.core.EvroVioResponse

/**
 * Interface for cloud-based subscription management.
 */
interface CloudSubscriptionInterface {

    /**
     * Get subscription information from the cloud.
     *
     * @param subscriptionResponse A callback function to handle the EvroVioResponse result.
     */
    fun getSubscriptionInfo(subscriptionResponse: (EvroVioResponse<*, *>) -> Unit)
}
