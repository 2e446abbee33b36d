package com.lantavia.epaassdk.cloudcomm

import java.util.Date
import com.google.gson.annotations.SerializedName

/**
 * Snapshot of the subscription fields that SubscriptionManager stores for one app id. The SerializedName
 * annotations give each field's serialized name.
 */
data class SubscriptionInfo(
    @SerializedName("serviceId") val serviceId: String?,
    @SerializedName("bundleId") val bundleId: String?,
    @SerializedName("appId") val appId: String?,
    @SerializedName("bundleName") val bundleName: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("planName") val planName: String?,
    @SerializedName("lifecycle") val lifecycle: String?,
    @SerializedName("commercialId") val commercialId: String?,
    @SerializedName("activeSlots") val activeSlots: Int = Int.MIN_VALUE,
    @SerializedName("totalSlots") val totalSlots: Int = Int.MIN_VALUE,
    @SerializedName("countable") val countable: Int = Int.MIN_VALUE,
    @SerializedName("totalDevices") val totalDevices: Int = Int.MIN_VALUE,
    @SerializedName("daysLeft") val daysLeft: Int = Int.MIN_VALUE,
    @SerializedName("daysTotal") val daysTotal: Int = Int.MIN_VALUE,
    @SerializedName("expiryDate") val expiryDate: Date?,
    @SerializedName("endDate") val endDate: Long = Int.MIN_VALUE.toLong(),
    @SerializedName("lastUpdate") val lastUpdate: Long = Int.MIN_VALUE.toLong(),
    @SerializedName("appParams") val appParams: AppParams?,
    @SerializedName("metadata") val metadata: Metadata?,
    @SerializedName("features") val features: List<String>?
)
