/*
 * Turns a blocked query reported by the DoH layer into a DnsQueryData value and dispatches it
 * through DnsQueryNotifier. Each optional field is decoded only when its bytes are non-null and
 * its length field is positive; otherwise a fixed default is used. Three fields arrive as
 * colon-separated text whose second part is hex-decoded.
 */
package welvito

import app.core.DnsQueryNotifier
import app.dns.DnsQueryData
import app.dns.DomainNormalizer
import app.dns.ThreatCategories
import app.filter.CategoryCatalog
import logging.AppLogger
import doh.DoHEventsHandler
import doh.ParentalQuery

class DohBlockEventHandler : DoHEventsHandler {

    /** Translate the Go-bound [ParentalQuery] blob into the richer `DnsQueryData` value. */
    private fun toBlockInfo(dnsData: ParentalQuery): DnsQueryData {
        // The trailing dot of a fully qualified name is dropped, so "example.com." becomes
        // "example.com".
        val host = String(dnsData.domain).removeSuffix(".")

        // For text with a colon, index 1 after splitting is hex-decoded; with no colon the list
        // has one element and the result is null.
        val norNord = if (dnsData.decisionMaker != null
            && dnsData.decisionMakerLen > 0L) {
            splitResponse(String(dnsData.decisionMaker)).let {
                if (it.size > 1) DomainNormalizer.decodeHex(it[1]) else null
            }
        } else {
            null
        }

        val blReason = (if (dnsData.blockedReason != null
            && dnsData.blockedReasonLen > 0L) {
            splitResponse(String(dnsData.blockedReason)).let {
                // Any decode or integer parse failure gives -1, the same value used when the field
                // is absent.
                try { if (it.size > 1) DomainNormalizer.decodeHex(it[1]).toInt() else -1 }
                catch (_: Exception) { -1 }
            }
        } else {
            -1
        })

        val blStatus = (if (dnsData.status != null
            && dnsData.statusLen > 0L) {
            splitResponse(String(dnsData.status)).let {
                // The decoded integer is mapped to threat categories; a failure gives an empty
                // list instead of throwing out of the block callback.
                try { if (it.size > 1) ThreatCategories.getThreatCategories(DomainNormalizer.decodeHex(it[1]).toInt()) else emptyList() }
                catch (_: Exception) { emptyList() }
            }
        } else {
            emptyList()
        })

        val blCategories = if (dnsData.categories != null
            && dnsData.categoriesLen > 0L) {
            CategoryCatalog.decodeCategories(dnsData.categories)
        } else {
            emptyList()
        }

        AppLogger.log("BLOCKED_DOMAIN_STATUS:$blStatus")
        return DnsQueryData(
            domain = host,
            blockedThreats = blStatus,
            blockedReason = blReason,
            extraData = norNord,
            categories = blCategories
        )
    }

    private fun splitResponse(response: String): List<String> {
        return response.split(":")
    }

    override fun onBlockDomain(parentalQuery: ParentalQuery?) {
        // A null query is ignored, with no log and no dispatch.
        parentalQuery?.let { data ->
            val info = toBlockInfo(data)
            AppLogger.info("WP_DOMAIN_BLOCKED", "Blocked domain:${info.domain}")
            DnsQueryNotifier.dispatch(info)
        }
    }
}
