/*
 * Groups the push destinations with the lists of payload notification types, subtypes and event
 * types as one configuration value.
 */
package com.lantavia.evrovio.model.push

import com.lantavia.epaassdk.internals.PushDestination

data class PushNotificationsConfig(
    val pushDestinations: List<PushDestination>,
    val pushPayloadNotificationTypes: List<PushPayloadNotificationType>,
    val pushPayloadNotificationSubTypes: List<PushPayloadNotificationSubType>,
    val pushPayloadEventTypes: List<PushPayloadEventType>
)
