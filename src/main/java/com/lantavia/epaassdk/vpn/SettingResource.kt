/*
 * Enum with one constant naming a setting resource: AllowedRestrictedCountries.
 */
package com.lantavia.epaassdk.vpn

enum class SettingResource {
    AllowedRestrictedCountries,
}
