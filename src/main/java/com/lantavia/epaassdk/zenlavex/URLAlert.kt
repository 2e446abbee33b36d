package com.lantavia.epaassdk.zenlavex

/**
 * A malicious link found by scam alert (EVT_ON_URL_ALERT); the scam-alert side of the parallel
 * chat-protection [com.lantavia.epaassdk.belbedex.URLAlert].
 */
data class URLAlert(val url: String,
                    val status: AlertStatus,
                    val source: Source,
                    val packageName: String,
                    val emitTime: Long)
