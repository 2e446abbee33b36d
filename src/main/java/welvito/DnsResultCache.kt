/*
 * Stores DoH answers in a JSON cache and reads them back as ParentalQuery objects. Writing turns
 * the query's domain and IP bytes into a CacheRecord, serializes it with Gson and passes the
 * string to putInCache. Reading fetches by domain and IPv6 flag, parses a CacheRecord, and
 * rebuilds a query only for a Successful record with IPs.
 */
package welvito

import android.util.Log
import logging.AppLogger
import cache.CacheRecord
import cache.CacheRecordParser
import cache.CacheStatus
import cache.CachedIps
import com.lantavia.ids.cache.BDCache
import com.google.gson.Gson
import doh.CacheMethods
import doh.ParentalQuery

/**
 * Bridges the DoH layer to the DNS result cache.
 * The cache instance is created lazily on first use.
 */
class DnsResultCache : CacheMethods {

    /**
     * The debug flag is read once, at first access, and later changes to it do not reach the
     * instance held here.
     */
    private val cacheLazy: Lazy<BDCache> = lazy { BDCache.getInstance(AppLogger.isDebugEnabled()) }

    private val cache: BDCache
        get() = cacheLazy.value

    override fun cacheStrongDnsDomainIp(parentalQuery: ParentalQuery?): ParentalQuery? {
        parentalQuery?.let {
            val host = it.domain?.let { bytes -> String(bytes) }
            // The IP bytes are decoded to text and split into a list; a null domain or null IP
            // list skips the write.
            val ips = it.getIPs()?.let { bytes -> CacheRecordParser.splitIps(String(bytes)) }
            if (host != null && ips != null) {
                val record = CacheRecord(host, it.onFallback, ips)
                val result = cache.putInCache(Gson().toJson(record))
                Log.v("BDCache", "cache record: ${record.summary} resulted $result")
            }
        }
        // Always returns null, whether or not a record was written.
        return null
    }

    override fun isStrongDnsDomainCached(domainBytesArray: ByteArray?, isIpv6: Boolean): ParentalQuery? {
        val cacheRecord = domainBytesArray?.let {
            val value = cache.getFromCache(
                String(domainBytesArray),
                isIpv6
            )
            value
        }?.let { parsedCacheRecord ->
            CacheRecordParser.parseRecord(parsedCacheRecord)
        }

        val record = cacheRecord?.let { parsedRecord: CacheRecord ->
            val cachedIps = CachedIps(parsedRecord.ips ?: emptyList())
            // Expired and NotFound yield null, as does a Successful record whose IP list is null
            // or empty, so callers get only usable hits.
            when (parsedRecord.status) {
                CacheStatus.Successful -> {
                    Log.v(
                        "BDCache",
                        "cache retrieve record for ${parsedRecord.domain} mapped to =: ${parsedRecord.ips}"
                    )
                    if (cachedIps.ips.isEmpty()) {
                        null
                    } else {
                        ParentalQuery().apply {
                            this.setDomain(parsedRecord.domain?.toByteArray())
                            this.setOnFallback(parsedRecord.onFallback ?: false)
                            this.setIsIPv6(isIpv6)
                            // IPs go back out as the JSON of a CachedIps wrapper.
                            this.setIPs(Gson().toJson(cachedIps).toByteArray())
                        }
                    }
                }

                CacheStatus.Expired, CacheStatus.NotFound -> {
                    null
                }
            }

        }
        return record
    }
}
