package com.lantavia.epaassdk.vpn

import java.util.Locale

/**
 * Contains location VPN details
 * @param requestCode - VPN location request code for server connection request
 * @param displayString Optional display name
 * @param countryCode - [2 letter ISO country code]
 */
data class Location(
  val requestCode: String,
  val displayString: String? = null,
  val countryCode: String
) {
  /**
   * Recomputed on every read from the current default language, so it follows locale changes. An
   * unknown code may yield an empty or raw name.
   */
  val countryName: String
    get() {
      return Locale(Locale.getDefault().language, countryCode).displayCountry
    }

  /**
   * Prefers displayString, and falls back to the localized country name only when it is null.
   */
  val displayName: String
    get() {
      return displayString ?: countryName
    }
}
