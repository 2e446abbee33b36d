/*
 * Holds the DNS server configuration returned by the "strongdns/config" endpoint and exposes it as
 * LiveData. Construction republishes the cached config from VpnStateStore. It then fetches at once
 * or, with no network, defers the fetch to a one-off task, and it always registers an hourly task
 * under the same tag. checkForUpdate fetches on a worker thread, throttled by the stored
 * lastUpdate, and passes a parsed response to applyResponse. applyResponse publishes it, advances
 * the integer state and persists the state, the JSON and a timestamp.
 */
package dns

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.bd.android.shared.scheduler.TaskScheduler
import com.google.gson.Gson
import com.google.gson.JsonParseException
import app.core.VpnStateStore
import app.network.HttpClient
import org.json.JSONObject
import com.google.gson.annotations.SerializedName
import app.storage.BdUtils
import java.net.InetAddress
import java.util.concurrent.TimeUnit

class DnsHolder(private val context: Context) {

    companion object {

        private const val tag = "DNSHolder"

        /**
         * Read per instance: benchmarkList starts as a one-item list of whatever value this holds
         * at construction.
         */
        var host: String = "dns.vendor.example"
    }

    data class StrongDnsResponse (
        @SerializedName("strongdns")          val strongDns: Boolean,
        @SerializedName("servers")            val servers: List<StrongDnsServer>,
        @SerializedName("benchmark")          val benchmarkList: List<String>,
        @SerializedName("benchmark_interval") val benchmarkInterval: Int
    )

    data class StrongDnsServer (
        @SerializedName("types")   val type: List<String>,
        @SerializedName("ports")   val port: List<Int>,
        @SerializedName("address") val address: InetAddress
    )

    private val settings = VpnStateStore.getInstance(context)

    private val servers = MutableLiveData<List<StrongDnsServer>>()
    private val benchmarkInterval = MutableLiveData<Int>()
    private val benchmarkList = MutableLiveData(listOf(host))
    private val stateLiveData = MutableLiveData(settings.dnsState)

    private var state: Int = 0

    /**
     * restoreCache runs first so cached servers reach observers before any fetch; with no network
     * the fetch is deferred 60 seconds to a one-off task.
     */
    init {
        restoreCache(context)
        if (!BdUtils.isNetworkAvailable(context))
        {
            TaskScheduler.getInstance(context).scheduleOneOff(
                0,
                "com.lantavia.ids.DNS_UPDATE",
                null,
                TimeUnit.SECONDS.toSeconds(60),
                true, false
            )
        }
        else {
            checkForUpdate(context)
        }

        // ALways schedule updates tasks
        scheduleUpdates()
    }

    private fun restoreCache(context: Context) {
        val settings = VpnStateStore.getInstance(context)
        if (settings.dnsConfig != null) {
            val strongDnsResponse = Gson().fromJson(settings.dnsConfig, StrongDnsResponse::class.java)
            // Only a cached config with strongDns true is republished; the stored state is
            // restored either way.
            if (strongDnsResponse?.strongDns == true) {
                postResponse(strongDnsResponse)
            }
        }
        setState(settings.dnsState)
    }

    /**
     * 0 or 2 become 1 when strongDns is true and the benchmark list is non-empty; 1 falls to 2
     * when either condition fails; otherwise the state is kept. For example, state 1 with an empty
     * benchmark list gives 2.
     */
    private fun resolveState(response: StrongDnsResponse): Int {
        return when(state) {
            1 -> {
                if (response.strongDns && response.benchmarkList.isNotEmpty()) {
                    state
                } else {
                    2
                }
            }

            0, 2 -> {
                if (response.strongDns && response.benchmarkList.isNotEmpty()) {
                    1
                } else {
                    state
                }
            }
            else -> state
        }
    }

    fun scheduleUpdates(checkUpdate: Boolean = false) {
        val task = TaskScheduler.getInstance(context)
        task.schedulePeriodic(
            0,
            "com.lantavia.ids.DNS_UPDATE",
            null,
            TimeUnit.HOURS.toSeconds(1),
            TimeUnit.MINUTES.toSeconds(1),
            true, false
        )

        if (checkUpdate) {
            checkForUpdate(context)
        }
    }

    private fun setState(state: Int) {
        this.state = state
        // setValue is only allowed on the main thread, so the fetch thread goes through postValue,
        // which delivers the value later on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stateLiveData.value = state
        } else {
            stateLiveData.postValue(state)
        }
    }

    /**
     * setState must run before the dnsState write, which reads the field it sets; the saved
     * lastUpdate feeds the throttle in checkForUpdate.
     */
    fun applyResponse(response: StrongDnsResponse) {
        postResponse(response)
        setState(resolveState(response))

        val settings = VpnStateStore.getInstance(context)
        settings.dnsState = state
        settings.dnsConfig = Gson().toJson(response, StrongDnsResponse::class.java)
        settings.lastUpdate = System.currentTimeMillis()
        BdUtils.logError(tag, "DNS servers update successful : $response")
    }

    fun checkForUpdate(context: Context) {
        val now = System.currentTimeMillis()
        val diffTime = now - settings.lastUpdate

        // The limit is one hour minus one minute, 3,540,000 ms: a call 30 minutes after the last
        // success returns here and one at 59.5 minutes proceeds, so an hourly run firing slightly
        // early still fetches.
        if (diffTime < (TimeUnit.HOURS.toMillis(1) - TimeUnit.MINUTES.toMillis(1))) {
            // avoid checking for update too often
            return
        }

        // Runs on a new thread, so callers return at once and applyResponse runs off the main
        // looper.
        Thread {
            var message = ""
            val res = HttpClient().post("strongdns/config", JSONObject())
            // Only a null result or a non-200 status schedules the retry; an unparseable 200 body
            // is just logged. lastUpdate is untouched on failure, so the next call is not
            // throttled.
            if (res != null && res.statusCode == 200) {
                // Update server config
                val strongDnsResponse: StrongDnsResponse? = try {
                    Gson().fromJson(res.plainTextResponse, StrongDnsResponse::class.java)
                } catch (e: JsonParseException) {
                    null
                }

                when (strongDnsResponse) {
                    null -> message = "invalid response"
                    else -> {
                        applyResponse(strongDnsResponse)
                        message = "strongDnsResponse = $strongDnsResponse"
                    }
                }

            } else {
                message = "invalid response from server"
                // A delay of 900 seconds, used to retry sooner than the hourly schedule after a
                // failed request.
                val retryDelay = TimeUnit.MINUTES.toSeconds(15)
                TaskScheduler.getInstance(context).scheduleOneOff(
                    0,
                    "com.lantavia.ids.DNS_UPDATE",
                    null,
                    retryDelay,
                    true, false
                )
            }
            BdUtils.logError(tag, message)
        }.start()
    }

    private fun postResponse(response: StrongDnsResponse) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            servers.value = response.servers
            benchmarkInterval.value = response.benchmarkInterval
            benchmarkList.value = response.benchmarkList
        } else {
            servers.postValue(response.servers)
            benchmarkInterval.postValue(response.benchmarkInterval)
            benchmarkList.postValue(response.benchmarkList)
        }
    }

    fun getBenchmarkList(): LiveData<List<String>> = benchmarkList
    fun getServers(): LiveData<List<StrongDnsServer>> = servers
}
