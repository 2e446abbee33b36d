/*
 * Holds the push id returned by registration, serialized as "pushId"; it may be null.
 */
package com.lantavia.epaassdk.cloudcomm

import com.google.gson.annotations.SerializedName as JsonKey

data class PushResult(
    @JsonKey("pushId") val pushId: String?
)
