// Stand-in for the native DNS cache (DNSCacheLib, reached through com.lantavia.ids.cache.BDCache): an in-memory
// domain -> IPs cache with a time to live. Records go in and come out as JSON of cache.CacheRecord.
package com.lantavia.ids.cache

import android.content.Context
import android.util.Log
import cache.CacheRecord
import cache.CacheStatus
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap

class BDCache private constructor(private val debug: Boolean) {
    private class Entry(val record: CacheRecord, val storedAt: Long)

    private val entries = ConcurrentHashMap<String, Entry>()
    private val gson = Gson()

    /** Stores a record given as JSON; false when it cannot be read. */
    fun putInCache(recordJson: String): Boolean {
        val record = try {
            gson.fromJson(recordJson, CacheRecord::class.java)
        } catch (e: Exception) {
            null
        } ?: return false
        val domain = record.domain ?: return false
        entries[key(domain, isIpv6(record.ips))] = Entry(record, System.currentTimeMillis())
        if (debug) Log.v(TAG, "put $domain")
        return true
    }

    /** The record for [domain] as JSON, with status Successful, Expired or NotFound. */
    fun getFromCache(domain: String, isIpv6: Boolean): String {
        val entry = entries[key(domain, isIpv6)]
        val record = when {
            entry == null -> CacheRecord(domain, null, null, CacheStatus.NotFound)
            System.currentTimeMillis() - entry.storedAt > TTL_MS -> entry.record.copy(status = CacheStatus.Expired)
            else -> entry.record.copy(status = CacheStatus.Successful)
        }
        return gson.toJson(record)
    }

    fun clearCache() {
        entries.clear()
    }

    private fun key(domain: String, isIpv6: Boolean) = domain.lowercase().trimEnd('.') + if (isIpv6) "/6" else "/4"

    private fun isIpv6(ips: List<String>?) = ips?.firstOrNull()?.contains(':') == true

    companion object {
        private const val TAG = "BDCache"
        private const val TTL_MS = 5 * 60 * 1000L

        @Volatile
        private var instance: BDCache? = null

        @JvmStatic
        fun getInstance(debug: Boolean): BDCache =
            instance ?: synchronized(this) { instance ?: BDCache(debug).also { instance = it } }

        @JvmStatic
        fun getInstance(context: Context?): BDCache = getInstance(false)
    }
}
