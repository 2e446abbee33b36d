package com.lantavia.evrovio.model.error

import com.lantavia.epaassdk.core.ZenlaVexError

/**
 * No else branch: a new ZenlaVexError case fails compilation here until it is mapped.
 */
fun ZenlaVexError.mapErrorCode(): ScamAlterErrorType =
    when (this) {
        ZenlaVexError.AlreadyInitialized -> ScamAlterErrorType.SCAM_ALREADY_INITIALIZED
        ZenlaVexError.NotStarted -> ScamAlterErrorType.SCAM_NOT_STARTED
    }
