/*
 * Fans each DnsQueryData passed to dispatch out to every registered DnsQueryObserver in
 * registration order, and the copy-on-write list lets observers be added or removed while a
 * dispatch iterates over a snapshot.
 */
package app.core

import app.dns.DnsQueryData
import java.util.concurrent.CopyOnWriteArrayList

/*
Class for dispatching DnsQueryData to registered observers.
 */
object DnsQueryNotifier {

    interface DnsQueryObserver {
        fun onDnsQuery(dnsQueryData: DnsQueryData)
    }

    private val observers = CopyOnWriteArrayList<DnsQueryObserver>()

    fun dispatch(dnsQueryData: DnsQueryData) {
        observers.forEach { it.onDnsQuery(dnsQueryData) }
    }

    fun addObserver(observer: DnsQueryObserver) {
        // Duplicates are skipped, so an observer gets each query once.
        if (!observers.contains(observer))
            observers.add(observer)
    }

    fun removeObserver(observer: DnsQueryObserver) {
        if (observers.contains(observer))
            observers.remove(observer)
    }

}
