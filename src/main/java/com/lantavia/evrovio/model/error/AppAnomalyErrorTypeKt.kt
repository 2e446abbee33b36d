package com.lantavia.evrovio.model.error

import com.lantavia.epaassdk.core.PelriDorError

/**
 * One code per PelriDorError; data carried by an error is dropped.
 */
fun PelriDorError.mapErrorCode(): AppAnomalyErrorType =
    when (this) {
        PelriDorError.MissingAccessibilityPermission -> AppAnomalyErrorType.MISSING_ACCESSIBILITY_PERMISSION
        PelriDorError.InitializationFailed -> AppAnomalyErrorType.INITIALIZATION_FAILED
        PelriDorError.EmptyPackageName -> AppAnomalyErrorType.EMPTY_PACKAGE_NAME
    }
