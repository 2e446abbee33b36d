package com.lantavia.epaassdk.scan

/**
 * The TAG that we are using in logs
 */
internal const val SCAN_SDK_TAG = "ScanSDK"
