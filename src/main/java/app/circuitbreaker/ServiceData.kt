/*
 * Mutable state for each key: the failure and success lists, when the circuit opened, and whether
 * a trial request is pending.
 */
package app.circuitbreaker

internal data class ServiceData(
    var serviceState: ServiceState,
    var openStateTimestamp: Long = 0L,
    val failedRequests: ArrayList<FailedRequestInfo> = ArrayList(),
    val succeededRequests: ArrayList<Long> = ArrayList(),
    var hasOngoingRequests: Boolean = false,
)
