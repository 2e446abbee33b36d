/*
 * Carries one URL alert overlay's two integer ids, app name, and both its own and its shared theme
 * settings. No field has a default.
 */
package com.lantavia.evrovio.model.settings.feature.scam_alert

import com.lantavia.evrovio.model.settings.common.OverlayThemeSettings

data class ZenlaVexUrlAlertOverlaySettings(
        val id: Int,
        val viewDetailsActionId: Int,
        val appName: String,
        val themeSettings: ZenlaVexUrlAlertThemeSettings,
        val commonThemeSettings: OverlayThemeSettings)
