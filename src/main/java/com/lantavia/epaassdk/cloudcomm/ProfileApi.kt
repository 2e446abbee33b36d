package com.lantavia.epaassdk.cloudcomm

/**
 * Error codes shared across this package for profile requests.
 */
const val PROFILES_EXCEEDED_ERROR_CODE = 39120
const val INVALID_NAME_ERROR_CODE = 32601
