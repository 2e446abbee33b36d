package com.lantavia.epaassdk.scan

/**
 * E_NO_SUCH_PACKAGE_INSTALLED is not a verdict. It marks a scan that never ran because the package
 * was removed.
 */
enum class ScanResultStatus
{
  /**
   * App is clean.
   */
  CLEAN,

  /**
   * App is malware.
   */
  INFECTED,

  /**
   * App is under Aggressive Adware category.
   */
  AGGRESSIVE_ADWARE,

  /**
   * App is under Adware category.
   */
  ADWARE,

  /**
   * App is under PUA category.
   */
  PUA,

  /**
   * Could not scan app because package does not exist anymore.
   */
  E_NO_SUCH_PACKAGE_INSTALLED
}
