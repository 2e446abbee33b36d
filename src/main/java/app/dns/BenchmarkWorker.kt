/*
 * Ranks DNS-over-HTTPS servers by their average response time and publishes the hosts, fastest
 * first, through serversLiveData. doBenchmark applies a ten-minute throttle under a lock, cancels
 * any earlier run and launches a coroutine. That coroutine measures all servers in parallel on the
 * IO dispatcher, sorts them and posts the host list. Each measurement POSTs the same A-record
 * query ten times, and a failed attempt counts as 10000 ms.
 */
package app.dns

import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.TextParseException
import org.xbill.DNS.Type

/**
 * First is the server host as given, second is its average latency in milliseconds.
 */
private typealias PingDnsResult = Pair<String, Double>

internal class BenchmarkWorker {

    // Zero means no run has happened yet; otherwise it holds the elapsedRealtime value at which
    // the last run started.
    private var lastRunTime = 0L
    private var currentJob: Job? = null

    // A SupervisorJob keeps one failed benchmark from cancelling the scope, so later runs can
    // still launch.
    private val supervisorJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Default + supervisorJob)
    private val httpClient = OkHttpClient.Builder().build()
    private val mutableServersLiveData = MutableLiveData<List<String>>()
    // Guards the throttle check, the cancel of the previous job and the timestamp update.
    private val lock = Any()

    private fun buildDnsQuery(): Message? =
        buildDnsRecord()?.let { Message.newQuery(it) }

    private fun buildHttpRequest(dnsBody: ByteArray, url: String): Request {
        // Sends the whole wire-format query, from offset 0 to its full length, with the DoH media
        // type.
        val requestBody = dnsBody.toRequestBody("application/dns-message".toMediaType(), 0, dnsBody.size)

        return Request.Builder()
            .url(url)
            .post(requestBody)
            .build()
    }

    val serversLiveData: LiveData<List<String>>
        get() = mutableServersLiveData

    fun doBenchmark(serversList: List<String>, force: Boolean = false) {
        synchronized(lock) {
            // Unless forced, a call within ten minutes of the last start returns without doing
            // anything.
            if (!force && !isCacheExpired()) {
                return
            }

            currentJob?.cancel()
            // The time is recorded when the run starts, not when it ends, so calls made while it
            // is still running are throttled too.
            lastRunTime = SystemClock.elapsedRealtime()
        }

        currentJob = scope.launch {
            val benchmarkResults = runBenchmarks(serversList.toList())
            val sortedResults = sortResults(benchmarkResults)
            // Only the hosts are published; postValue is used because this runs on a background
            // dispatcher.
            val sortedDnsServers = sortedResults.map { it.first }
            mutableServersLiveData.postValue(sortedDnsServers)
        }
    }

    /**
     * Build DNS record used for querying.
     *
     * Returns an A record for "strongdns.enabled." if successful, null otherwise.
     */
    private fun buildDnsRecord(): Record? =
        try {
            // The trailing dot makes the name absolute; if parsing fails, this returns null and
            // the server gets the worst score.
            Record.newRecord(Name.fromString("strongdns.enabled."), Type.A, DClass.IN)
        } catch (e: TextParseException) {
            null
        }

    /**
     * Build the complete DoH URL for the provided DNS server.
     */
    private fun buildDohUrl(url: String): String =
        "https://$url/dns-query"

    private fun isCacheExpired(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Example: lastRunTime 1000 and now 700000 give a gap of 699000, which is over 600000, so
        // the cache is expired. A now at or below lastRunTime counts as not expired.
        return lastRunTime == 0L || (now > lastRunTime && (now - lastRunTime > MINIMUM_PING_PERIOD_MILLIS))
    }

    private suspend fun runBenchmarks(serversList: List<String>): List<PingDnsResult> =
        withContext(Dispatchers.IO) {
            // All servers are measured at the same time; awaitAll returns results in input order,
            // and sorting happens later.
            awaitAll(*serversList.map { async { measureLatency(it) } }.toTypedArray())
        }

    /**
     * Measure latency to the given DoH URL and return average.
     */
    private fun measureLatency(url: String): PingDnsResult {
        val dnsQuery = buildDnsQuery()

        // Double.MAX_VALUE puts this server at the end of the sorted list.
        if (dnsQuery == null) {
            // If we can't build a query then just return a worst case score for this server
            return PingDnsResult(url, Double.MAX_VALUE)
        }

        val dnsQueryBody = dnsQuery.toWire()
        val dohUrl = buildDohUrl(url)
        val request = buildHttpRequest(dnsQueryBody, dohUrl)

        // Adds up ten attempts. Example: nine answers at 50 ms and one IOException give (450 +
        // 10000) / 10 = 1045.0.
        val runTimeInMillis = (1..MEASUREMENT_COUNT).sumOf {
            try {
                httpClient.newCall(request).execute()
                    .use { response ->
                        return@use if (response.isSuccessful) {
                            // OkHttp's send and receive timestamps are in milliseconds, so the
                            // difference is the round-trip time.
                            response.receivedResponseAtMillis - response.sentRequestAtMillis
                        } else {
                            MILLIS_TIMEOUT
                        }
                    }
            } catch (e: IOException) {
                MILLIS_TIMEOUT
            }
        }

        return PingDnsResult(url, runTimeInMillis.toDouble() / MEASUREMENT_COUNT)
    }


    // Ascending order, so the fastest comes first; sortedBy is stable, so equal averages keep
    // their input order.
    private fun sortResults(benchmarkResult: List<PingDnsResult>): List<PingDnsResult> =
        benchmarkResult.sortedBy { it.second }

    companion object {
        private const val MEASUREMENT_COUNT = 10
        private const val MILLIS_TIMEOUT = 10000L
        /**
         * 600000 ms is the ten-minute throttle window used by isCacheExpired.
         */
        private const val MINIMUM_PING_PERIOD_MILLIS = 600000L
    }
}
