/*
 * One recorded failure; a null httpErrorCode means it came without HTTP.
 */
package app.circuitbreaker

internal data class FailedRequestInfo(
    val timestamp: Long,
    val error: String?,
    val errorCode: Int?,
    val httpErrorCode: Int?,
)
