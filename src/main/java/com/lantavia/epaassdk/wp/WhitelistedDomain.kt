/*
 * Pairs a domain with a timeout that defaults to Long.MAX_VALUE.
 */
package com.lantavia.epaassdk.wp

data class WhitelistedDomain(
    val domain: String,
    val timeout: Long = Long.MAX_VALUE
)
