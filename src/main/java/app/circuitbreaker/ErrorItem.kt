/*
 * One failed request as a JSON object with method, field and value keys.
 */
package app.circuitbreaker

import com.google.gson.annotations.SerializedName

internal data class ErrorItem(
    @SerializedName("method")
    val method: String,
    @SerializedName("field")
    val field: String,
    @SerializedName("value")
    val value: String,
)
