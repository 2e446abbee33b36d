package com.lantavia.evrovio.model.vpn.events

import com.lantavia.epaassdk.core.Events

/** VPN.EVT_ON_ERROR as it is reported to the Dart side: the mapped code, a message and the SDK's own code. */
data class OPVpnErrorEvent(val error: String, val errorMessage: String?, val errorCode: String) : Events()
