/*
 * Groups the colors for each part of the URL alert overlay, every one held as a string:
 * background, title, app names, link, advice section and both buttons. None has a default.
 */
package com.lantavia.evrovio.model.settings.feature.scam_alert

data class ZenlaVexUrlAlertThemeSettings(
        val backgroundColor: String,
        val titleColor: String,
        val appNameColor: String,
        val sourceAppNameColor: String,
        val linkColor: String,
        val adviceSectionLabelColor: String,
        val adviceMessagesItemsColor: String,
        val positiveButtonBackgroundColor: String,
        val positiveButtonTextColor: String,
        val negativeButtonTextColor: String,
        val negativeButtonStrokeColor: String,
        val negativeButtonBackgroundColor: String)
