/*
 * Alert status: numeric code, messages, grey-domain flag, categories and app category.
 */
package com.lantavia.epaassdk.belbedex

data class AlertStatus(
    val statusCode: Int,
    val statusMessage: List<String>,
    val domainGrey: Boolean,
    val categories : List<String>,
    val appCategory : String,
)
