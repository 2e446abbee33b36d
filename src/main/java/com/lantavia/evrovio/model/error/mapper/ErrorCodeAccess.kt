package com.lantavia.evrovio.model.error.mapper

import com.lantavia.epaassdk.core.EvroVioError
import com.lantavia.epaassdk.core.EvroVioResponseError

/**
 * The two other spellings the handlers use for [getCode]: a plain function taking the error, and
 * a `code` property.
 */
fun <T : EvroVioError> getCode(error: EvroVioResponseError<T>): String = error.getCode()

@get:JvmName("codeOf")
val <T : EvroVioError> EvroVioResponseError<T>.code: String
    get() = getCode()
