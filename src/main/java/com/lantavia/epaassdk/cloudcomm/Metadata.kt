/*
 * Holds the billing fields named by its SerializedName keys. The numeric fields default to
 * Int.MIN_VALUE, and autoRenew has no default.
 */
package com.lantavia.epaassdk.cloudcomm

import com.google.gson.annotations.SerializedName

data class Metadata(
    @SerializedName("billingCycle") val billingCycle: Int = Int.MIN_VALUE,
    @SerializedName("billingDate") val billingDate: Long = Int.MIN_VALUE.toLong(),
    @SerializedName("autoRenew") val autoRenew: Boolean?
)
