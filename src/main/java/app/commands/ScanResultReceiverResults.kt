package app.commands

import app.scan2.ScanResult2
import com.lantavia.epaassdk.scan.AntimalwareResultInfo

/**
 * The result conversions ScanResultReceiver uses on the lists and items it reads from the scanner
 * broadcasts; elements that are not scan results are left out.
 */
fun ScanResultReceiver.Companion.toResultInfoList(results: List<*>): List<AntimalwareResultInfo> {
    return results.filterIsInstance<ScanResult2>().toResultInfoList()
}

fun ScanResultReceiver.Companion.toResultInfo(result: ScanResult2): AntimalwareResultInfo {
    return result.toResultInfo()
}
