/*
 * Scan outcome: a status with details on success, or an integer error code.
 */
package com.lantavia.epaassdk.scan

sealed class ScanResult {
  class Success(
    val status: ScanResultStatus,
    val info: AntimalwareResultInfo
  ) : ScanResult()

  class Error(
    val errorCode: Int
  ) : ScanResult()
}
