/*
 * Immutable value holding an id, the overlay's texts and two theme groups; it nests inside
 * AntiTheftFeatureSettings and is filled when that is parsed.
 */
package com.lantavia.evrovio.model.settings.feature.antitheft

import com.lantavia.evrovio.model.settings.common.OverlayThemeSettings

data class AntiTheftAlertAlarmOverlaySettings(
    val id: Int,
    val title: String,
    val messageStopAlert: String,
    val positiveStopButtonText: String,
    val positiveOkButtonText: String,
    val themeSettings: AntiTheftAlertAlarmThemeSettings,
    val commonThemeSettings: OverlayThemeSettings
) {
}
