/*
 * Record of a flagged URL with its alert status, source, app package and emit time.
 */
package com.lantavia.epaassdk.belbedex

public data class URLAlert(val url: String,
                           val status: AlertStatus,
                           val source: Source,
                           val packageName: String,
                           val emitTime: Long)
