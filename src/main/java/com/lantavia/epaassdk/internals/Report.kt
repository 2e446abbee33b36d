/*
 * Kinds of report carried by the EVT_REPORT_SENT event.
 */
package com.lantavia.epaassdk.internals

enum class Report {
    Timespent,
    Location
}
