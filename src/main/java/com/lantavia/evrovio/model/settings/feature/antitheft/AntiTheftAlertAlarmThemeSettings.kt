/*
 * Groups the overlay's colors and title icon as raw strings; the icon is given by resource name
 * plus def type.
 */
package com.lantavia.evrovio.model.settings.feature.antitheft

data class AntiTheftAlertAlarmThemeSettings(
    val titleIconResName: String,
    val titleIconResDefType: String,
    val backgroundColor: String,
    val titlesColor: String,
    val messagesColor: String,
    val positiveButtonBackgroundColor: String,
    val positiveButtonTextColor: String
) {
}
