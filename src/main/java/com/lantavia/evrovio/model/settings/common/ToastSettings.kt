/*
 * Carries toast text plus a flag that picks short rather than long duration.
 */
package com.lantavia.evrovio.model.settings.common

data class ToastSettings(
    val message: String,
    val withShortLength: Boolean,
)
