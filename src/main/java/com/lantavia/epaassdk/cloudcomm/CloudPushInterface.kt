package com.lantavia.epaassdk.cloudcomm

import org.json.JSONObject

/**
 * Payload handling is internal to the SDK and not exposed to apps.
 */
internal interface CloudPushInterface {

    /**
     * Handle the incoming push payload.
     */
    fun handlePush(payload: JSONObject)
}
