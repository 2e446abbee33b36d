package com.lantavia.evrovio.model.push

import J8.g_2

/**
 * Only connectSource, connectTarget and topic are non-null; event, parameters, notification id and
 * timestamp may be absent.
 */
data class AppFields(
    val event: String?,
    @g_2(name = "event_params") val eventParams: EventParams?,
    @g_2(name = "notification_id") val notificationId: String?,
    @g_2(name = "notification_params") val notificationParams: NotificationParams?,
    @g_2(name = "connect_source") val connectSource: ConnectSource,
    @g_2(name = "connect_target") val connectTarget: ConnectTarget,
    val timestamp: Long?,
    val topic: String
)
