package com.lantavia.epaassdk.vpn

/**
 * Contains Ip info
 * @param ip - Ip address
 * @param countryCode - [2 letter ISO country code]
 */
data class IpInfo(val ip: String, val countryCode: String?)
