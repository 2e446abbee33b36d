/*
 * Holds an ordered list of server hosts, starting with DnsHolder.host, and a cursor into it whose
 * host is reported to FirewallManager as the current URL. Lists from the repository's benchmark
 * list and from BenchmarkWorker's serversLiveData replace the list and reset the cursor to the
 * head. nextDomain moves the cursor along the list.
 */
package app.dns

import android.os.Looper
import androidx.annotation.MainThread
import androidx.lifecycle.Observer
import app.storage.BdUtils
import com.lantavia.ids.FirewallManager
import dns.DnsHolder
import java.util.Locale

object UrlServerProvider {
    private var currentIndex: Int = 0

    private val serverDomains = mutableListOf(DnsHolder.host)

    private val domainCache = BenchmarkWorker()

    /**
     * observeForever has to be called on the main thread. When the object is initialized on
     * another thread, registration is posted to the main looper, and the observers attach only
     * once that post runs.
     */
    init {
        val domainUpdateObserver = Observer<List<String>> { list: List<String> -> this.onDomainUpdate(list) }
        val benchmarkObserver = Observer<List<String>> { list: List<String> -> this.onBenchmarkUpdate(list) }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            registerObservers(domainUpdateObserver, benchmarkObserver)
        } else {
            android.os.Handler(Looper.getMainLooper()).post {
                registerObserversOnMain(domainUpdateObserver, benchmarkObserver)
            }
        }
    }

    @MainThread
    private fun onDomainUpdate(domainList: List<String>) {
        if (domainList.isNotEmpty()) {
            val msg = String.format(Locale.ENGLISH, "DNST DNS domain update %s", domainList[0])
            BdUtils.logWarning("UrlServerProvider", msg)

            // The new list takes effect at once. A benchmarked ordering replaces it only when
            // domainCache.serversLiveData emits to onBenchmarkUpdate.
            domainCache.doBenchmark(domainList, true)
            setDomainList(domainList)
        }
    }

    @MainThread
    private fun onBenchmarkUpdate(domainList: List<String>) {
        if (domainList.isNotEmpty()) setDomainList(domainList)
    }

    @MainThread
    private fun registerObserversOnMain(
        domainUpdateObserver: Observer<List<String>>,
        benchmarkObserver: Observer<List<String>>
    ) {
        registerObservers(domainUpdateObserver, benchmarkObserver)
    }

    @MainThread
    private fun registerObservers(
        domainUpdateObserver: Observer<List<String>>,
        benchmarkObserver: Observer<List<String>>
    ) {
        FirewallManager.getInstance().repository.getBenchmarkList().observeForever(domainUpdateObserver)
        domainCache.serversLiveData.observeForever(benchmarkObserver)
    }

    @Synchronized
    private fun setDomainList(domainList: List<String>) {
        val serverDomains = this.serverDomains
        serverDomains.clear()
        serverDomains.addAll(domainList)

        // Both callers pass only non-empty lists, so index 0 is always valid here.
        currentIndex = 0
        FirewallManager.getInstance().setCurrentUrl(serverDomains[currentIndex])
    }

    @Synchronized
    fun nextDomain(next: Boolean): String? {
        if (next) {
            val serverDomains: MutableList<String> = this.serverDomains

            domainCache.doBenchmark(serverDomains)
            ++currentIndex
            if (currentIndex >= serverDomains.size) {
                currentIndex = 0
                return null
            }
        }

        FirewallManager.getInstance().setCurrentUrl(serverDomains[currentIndex])
        return serverDomains[currentIndex]
    }
}
