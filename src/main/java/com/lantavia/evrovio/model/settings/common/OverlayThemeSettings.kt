/*
 * Names a dialog theme style resource by its name and definition-type strings.
 */
package com.lantavia.evrovio.model.settings.common

data class OverlayThemeSettings(
    val appCompatDialogThemeStyleResName: String,
    val appCompatDialogThemeStyleResDefType: String,
)
