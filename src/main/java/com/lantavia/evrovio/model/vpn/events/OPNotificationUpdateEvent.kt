package com.lantavia.evrovio.model.vpn.events

import com.lantavia.epaassdk.core.Events

/** VPN.EVT_NOTIFICATION_UPDATE as it is reported to the Dart side. */
data class OPNotificationUpdateEvent(val status: OPNotificationStatus) : Events()
