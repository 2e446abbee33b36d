/*
 * Lists the scan result statuses treated as threats.
 */
package eventhandler

import com.lantavia.epaassdk.scan.ScanResultStatus

val threatStatuses = listOf(
    ScanResultStatus.ADWARE,
    ScanResultStatus.AGGRESSIVE_ADWARE,
    ScanResultStatus.PUA,
    ScanResultStatus.INFECTED
)
