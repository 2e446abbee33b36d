package com.lantavia.evrovio.model.notifications.scam_alert

import com.lantavia.epaassdk.zenlavex.URLAlert

/**
 * What a scam-alert notification or overlay card hands the app when opened: the alert it was
 * raised for.
 */
data class ZenlaVexThreatUrlAlertIntentPayload(
    val urlAlert: URLAlert
)
