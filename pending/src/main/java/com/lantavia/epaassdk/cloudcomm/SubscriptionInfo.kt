package com.lantavia.epaassdk.cloudcomm

import java.util.Date
import o8.c_2

/**
 * Snapshot of the subscription fields that SubscriptionManager stores for one app id. The c_2
 * annotations give each field's serialized name.
 */
data class SubscriptionInfo(
    @c_2("serviceId") val serviceId: String?,
    @c_2("bundleId") val bundleId: String?,
    @c_2("appId") val appId: String?,
    @c_2("bundleName") val bundleName: String?,
    @c_2("type") val type: String?,
    @c_2("planName") val planName: String?,
    @c_2("lifecycle") val lifecycle: String?,
    @c_2("commercialId") val commercialId: String?,
    @c_2("activeSlots") val activeSlots: Int = Int.MIN_VALUE,
    @c_2("totalSlots") val totalSlots: Int = Int.MIN_VALUE,
    @c_2("countable") val countable: Int = Int.MIN_VALUE,
    @c_2("totalDevices") val totalDevices: Int = Int.MIN_VALUE,
    @c_2("daysLeft") val daysLeft: Int = Int.MIN_VALUE,
    @c_2("daysTotal") val daysTotal: Int = Int.MIN_VALUE,
    @c_2("expiryDate") val expiryDate: Date?,
    @c_2("endDate") val endDate: Long = Int.MIN_VALUE.toLong(),
    @c_2("lastUpdate") val lastUpdate: Long = Int.MIN_VALUE.toLong(),
    @c_2("appParams") val appParams: AppParams?,
    @c_2("metadata") val metadata: Metadata?,
    @c_2("features") val features: List<String>?
)
