/*
 * Enum with a single constant, TemporaryIgnoreRestrictedCountries, naming one setting type.
 */
package com.lantavia.epaassdk.vpn

enum class SettingType {
    TemporaryIgnoreRestrictedCountries,
}
