package app.circuitbreaker

import com.google.gson.annotations.SerializedName

/**
 * Body given back for a request the open circuit answers: the last error the service gave, serialized with Gson
 * as {"error": ...}.
 */
internal data class ErrorResponse(
    @SerializedName("error")
    val error: String,
)
