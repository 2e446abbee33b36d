/*
 * SDK event that carries a notification payload for in-app display.
 */
package com.lantavia.evrovio.model.in_app_notifications.events

import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.epaassdk.core.Events

data class OPInAppNotificationPayloadEvent(
    val payload: NotificationPayload
): Events()
