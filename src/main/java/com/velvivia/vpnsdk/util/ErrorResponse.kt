/*
 * Moshi-mapped error body; each field is nullable but defaults to a non-null value.
 */
package com.velvivia.vpnsdk.util

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
data class ErrorResponse(
    @Json(name = "code") val code: Int? = 0,
    @Json(name = "reason") val reason: String? = "",
    @Json(name = "errors") val errors: Map<String, String>? = emptyMap()
)
