package com.lantavia.epaassdk.internals

import com.lantavia.epaassdk.core.Events

/**
 * Holds events raised inside the SDK, such as a sent report.
 */
internal class InternalEventsEvroVio {

    /**
     * Event when a report is sent.
     * @see [com.lantavia.epaassdk.core.Events]
     */

    internal class EVT_REPORT_SENT(val reportType: Report) : Events()
}
