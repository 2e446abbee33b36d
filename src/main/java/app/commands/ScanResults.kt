/*
 * Converts scanner results into SDK result info objects, copying package, path, threat name and
 * md5 and turning the numeric result code into a status.
 */
package app.commands

import app.scan2.ScanResult2
import com.lantavia.epaassdk.scan.AntimalwareResultInfo
import com.lantavia.epaassdk.scan.ScanResultStatus

fun ScanResult2.toResultInfo(): AntimalwareResultInfo {
    return AntimalwareResultInfo().apply {
        sPackage = this@toResultInfo.packageName
        sPath = this@toResultInfo.filePath

        // Codes 0, 1, 2, 4 and 8 match ScanListener's success mapping; -301 gets its own status,
        // and any other code leaves result null.
        result = when (this@toResultInfo.resultCode) {
            0 -> ScanResultStatus.CLEAN
            1 -> ScanResultStatus.INFECTED
            2 -> ScanResultStatus.AGGRESSIVE_ADWARE
            4 -> ScanResultStatus.ADWARE
            8 -> ScanResultStatus.PUA
            -301 -> ScanResultStatus.E_NO_SUCH_PACKAGE_INSTALLED
            else -> null
        }

        sThreatName = this@toResultInfo.threatName
        md5 = this@toResultInfo.md5
    }
}

/**
 * Keeps the input order, one info object per scanner result; an empty list gives an empty list.
 */
fun List<ScanResult2>.toResultInfoList(): List<AntimalwareResultInfo> {
    return map { it.toResultInfo() }
}
