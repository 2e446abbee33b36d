package app.circuitbreaker

import app.storage.BdUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The [CircuitBreaker] class acts as a proxy for requests to external dependencies, such as microservices and APIs.
 * The main function of [CircuitBreaker] is to control if a service is alive or down.
 *
 * When a service crosses a certain failure threshold (defined with [CircuitBreakerConfig.failureThreshold]),
 * the circuit breaker stops those requests, saying that the service is down,
 * and allows them only after [CircuitBreakerConfig.periodOpenToHalfOpen] seconds to verify if the service is up back.
 * Only after the success threshold ([CircuitBreakerConfig.successThreshold]) is crossed, the service is
 * considered alive.
 *
 * The [configure] method is used to define circuit breaker parameters for a service.
 *
 * Every time a call is failed, the method [recordFailure] should be called, to update service state.
 * If a call is successful, the method [recordSuccess] should be called.
 *
 * The method [checkServiceAlive] is used before making a call to a service,
 * to check if the call can proceed or not.
 *
 */
class CircuitBreaker {
    private val configs = ConcurrentHashMap<String, CircuitBreakerConfig>()
    private val serviceStates = ConcurrentHashMap<String, ServiceData>()

    companion object {
        // Stays null until resetInstance runs, so getInstance throws before that.
        private var instance: CircuitBreaker? = null

        @JvmStatic
        fun getInstance(): CircuitBreaker = instance ?: throw RuntimeException("CircuitBreaker was not initialized!")

        @JvmStatic
        fun resetInstance() {
            instance = CircuitBreaker()
        }
    }

    /**
     * Compares successes against successThreshold (default 5); this is what gates HALF_OPEN -> CLOSED.
     */
    private fun hasReachedSuccessThreshold(key: String): Boolean {
        val succeededRequests = serviceStates[key]?.succeededRequests?.size ?: 0
        val successThreshold = configs[key]?.successThreshold ?: 5

        return succeededRequests >= successThreshold
    }

    /**
     * Also called after a success while OPEN, so an OPEN service can close once enough successes
     * accumulate.
     */
    private fun closeCircuit(key: String) {
        if (hasReachedSuccessThreshold(key)) {
            BdUtils.logWarning("CircuitBreaker", "Transition for service $key: HALF_OPEN -> CLOSED")

            serviceStates[key]?.serviceState = ServiceState.CLOSED
            // Failures are cleared on close so the CLOSED failure count starts from zero again.
            serviceStates[key]?.failedRequests?.clear()

            // The event carries the method part of the key, while the trip event carries the
            // service name.
            EventBus.getDefault().post(CircuitBreakerEvent(false, getMethodName(key)))
        }
    }

    private fun <T> ArrayList<T>.keepLastEntry() {
        if (isEmpty()) return

        val latestResponse = last()

        clear()
        add(latestResponse)
    }

    private fun buildFailedRequestJson(key: String): List<JsonObject> {
        // A snapshot via toList, so the loop never reads the live list.
        val failedRequestList = serviceStates[key]?.failedRequests?.toList() ?: return emptyList()
        val result = mutableListOf<JsonObject>()
        val gson = Gson()

        for (item in failedRequestList) {
            try {
                val errorItem = ErrorItem(
                    method = getServiceName(key),
                    field = errorFieldName(item.httpErrorCode),
                    value = buildErrorMessage(item.httpErrorCode, item.error, item.errorCode)
                )

                val jsonElement = gson.toJsonTree(errorItem) // Converte para JsonElement
                val jsonObject = jsonElement.asJsonObject // Converte para JsonObject

                result.add(jsonObject)
            } catch (e: IllegalStateException) {
            }
        }

        return result
    }

    private fun <T> valueOrDefault(someValue: T?, defaultValue: T): T = someValue ?: defaultValue

    /**
     * With no HTTP code the value is the numeric errorCode, so the field is labelled "error.code".
     */
    private fun errorFieldName(httpErrorCode: Int?): String =
        if (httpErrorCode == null) "error.code" else "error"

    private fun getLastResponse(key: String): Pair<Int?, String?> {
        val lastResponse = serviceStates[key]?.failedRequests?.lastOrNull()
        // Non-HTTP failures and the no-failure case both report 200 as the code.
        val httpCode = 200

        return lastResponse?.let {
            if (it.httpErrorCode != null) {
                // Error linked to HTTP Response
                Pair(it.httpErrorCode, if (it.error != null) Gson().toJson(ErrorResponse(it.error)) else null)
            } else {
                // Error not linked to HTTP Response
                Pair(httpCode, it.error)
            }
        } ?: Pair(httpCode, null)
    }

    private fun getServiceName(serviceKey: String): String {
        // For "svc.a.b" this gives "svc", while getMethodName gives "b".
        return serviceKey.substringBefore(".")
    }

    private fun getMethodName(serviceKey: String): String {
        return serviceKey.substringAfterLast(".")
    }

    private fun getOpenTimestamp(key: String): Long {
        return serviceStates[key]?.openStateTimestamp ?: 0L
    }

    private fun buildKey(service: String, method: String?): String {
        // Null or empty method keys on the service alone, so "svc" and "svc." share one entry.
        return if (method.isNullOrEmpty()) service else "$service.$method"
    }

    private fun buildErrorMessage(
        httpErrorCode: Int?,
        error: String?,
        errorCode: Int?
    ): String {
        return if (httpErrorCode == null) {
            // The result is either errorCode as text or "Unknown error".
            valueOrDefault(errorCode, "Unknown error").toString()
        } else {
            valueOrDefault(error, "Unknown error")
        }
    }

    private fun isHalfOpen(serviceData: ServiceData) =
        serviceData.serviceState == ServiceState.HALF_OPEN

    private fun isTimeoutElapsed(key: String): Boolean {
        // Elapsed wall time in whole seconds, truncated: 29,999 ms counts as 29 s.
        val timeElapsed = DateTime.now()
            .millis
            .minus(getOpenTimestamp(key))
            .let { TimeUnit.MILLISECONDS.toSeconds(it) }
        val periodOpenToHalfOpen = configs[key]?.periodOpenToHalfOpen ?: 30

        return timeElapsed >= periodOpenToHalfOpen
    }

    /**
     * Any failure in HALF_OPEN trips at once; CLOSED trips when failures reach failureThreshold
     * (default 5).
     */
    private fun shouldTrip(
        serviceData: ServiceData,
        key: String
    ): Boolean {
        return (
            (
                serviceData.serviceState == ServiceState.CLOSED &&
                    serviceData.failedRequests.size >= (configs[key]?.failureThreshold ?: 5)
            ) ||
                serviceData.serviceState == ServiceState.HALF_OPEN
        )
    }

    @Synchronized
    fun configure(
        service: String,
        method: String?,
        config: CircuitBreakerConfig = CircuitBreakerConfig.Builder().build(),
    ) {
        val key = buildKey(service, method)
        configs[key] = config
        // Reconfiguring also resets the state to CLOSED and drops recorded history.
        serviceStates[key] = ServiceData(ServiceState.CLOSED)
    }

    @Synchronized
    fun recordFailure(
        service: String,
        method: String,
        timestamp: Long,
        error: String?,
        errorCode: Int?,
        httpErrorCode: Int?
    ) {
        val key = buildKey(service, method)
        // Failures for keys never configured or checked are ignored.
        val serviceData = serviceStates[key] ?: return

        // A failure breaks the success streak, so successThreshold needs consecutive successes.
        serviceData.succeededRequests.clear()
        serviceData.failedRequests.add(
            FailedRequestInfo(
                timestamp,
                error,
                errorCode,
                httpErrorCode
            )
        )

        if (shouldTrip(serviceData, key)) {
            BdUtils.logWarning("CircuitBreaker", "Transition for service $key: ${if (isHalfOpen(serviceData)) "HALF_OPEN" else "CLOSED"} -> OPEN")

            if (isHalfOpen(serviceData)) {
                // We keep only the last failure if the service state is HALF_OPEN
                serviceData.failedRequests.keepLastEntry()
            }

            serviceData.serviceState = ServiceState.OPEN
            // The timeout is measured from the caller's timestamp against DateTime.now, so both
            // must use epoch milliseconds.
            serviceData.openStateTimestamp = timestamp
            // Clears the HALF_OPEN probe flag so a later probe can pass once timed out again.
            serviceData.hasOngoingRequests = false

            EventBus.getDefault().post(CircuitBreakerEvent(true, service, buildFailedRequestJson(key)))
        }

        serviceStates[key] = serviceData
    }

    @Synchronized
    fun recordSuccess(
        service: String,
        method: String,
        timestamp: Long
    ) {
        val key = buildKey(service, method)

        // Successes in CLOSED are not counted, so streaks only build while OPEN or HALF_OPEN.
        if (serviceStates[key]?.serviceState == ServiceState.CLOSED) {
            return
        }

        // Adding the timestamp to the list of timestamps of success requests
        serviceStates[key]?.succeededRequests?.add(timestamp)
        serviceStates[key]?.hasOngoingRequests = false

        closeCircuit(key)
    }

    @Synchronized
    fun checkServiceAlive(service: String, method: String?): IsServiceAliveResponse {
        val key = buildKey(service, method)

        // A disabled config always reports alive and skips every state change.
        if (configs[key]?.enabled == false) {
            return IsServiceAliveResponse(true, null)
        }

        if (!configs.containsKey(key)) {
            // Unknown keys get default settings on first check.
            configure(service, method)
        }

        // Only allows a certain number of requests through if circuit breaker state is half-open, so we can wait for
        // these to get a response
        if (serviceStates[key]?.serviceState == ServiceState.HALF_OPEN) {
            // One probe at a time in HALF_OPEN: later callers are refused until it reports back.
            if (serviceStates[key]?.hasOngoingRequests == true) {
                return IsServiceAliveResponse(false, getLastResponse(key))
            }
        }

        // If service is currently on OPEN state, but the configured timeout has elapsed from the last OPEN state,
        // consider service as potentially healthy
        if (serviceStates[key]?.serviceState == ServiceState.OPEN && isTimeoutElapsed(key)) {
            BdUtils.logWarning("CircuitBreaker", "Transition for service $service: OPEN -> HALF_OPEN")

            serviceStates[key]?.serviceState = ServiceState.HALF_OPEN
            // Reset so a stale open time cannot be reused.
            serviceStates[key]?.openStateTimestamp = 0L
        }

        if (serviceStates[key]?.serviceState == ServiceState.HALF_OPEN) {
            // This caller becomes the single probe.
            serviceStates[key]?.hasOngoingRequests = true
        }

        val isServiceOnline = serviceStates[key]?.serviceState != ServiceState.OPEN

        return IsServiceAliveResponse(
            isServiceOnline,
            if (!isServiceOnline) getLastResponse(key) else null
        )
    }
}
