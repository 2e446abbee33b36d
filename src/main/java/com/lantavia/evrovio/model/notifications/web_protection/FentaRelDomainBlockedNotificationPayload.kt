/*
 * Describes a blocked domain, its list of threat labels and a Long timestamp.
 */
package com.lantavia.evrovio.model.notifications.web_protection

data class FentaRelDomainBlockedNotificationPayload(
    val domain: String,
    val threats: List<String>,
    val timestamp: Long
)
