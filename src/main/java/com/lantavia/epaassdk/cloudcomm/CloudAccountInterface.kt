package com.lantavia.epaassdk.cloudcomm

import com.lantavia.epaassdk.core.EvroVioResponse

/**
 * Interface for cloud-based account information management.
 */
interface CloudAccountInterface {

    /**
     * Get account information from the cloud.
     *
     * @param callback A callback function to handle the EvroVioResponse result.
     */
    fun getAccountInfo(callback: (EvroVioResponse<*, *>) -> Unit)
}
