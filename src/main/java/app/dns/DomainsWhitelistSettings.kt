/*
 * Stores whitelisted hosts with absolute expiry timestamps through WhitelistDb's DAO, and on the
 * first read moves any list still held in shared preferences into it. addDomains turns relative
 * timeouts in seconds into millisecond deadlines and normalizes each host before inserting. Reads
 * skip entries whose deadline has passed and delete them. isDomainWhitelisted matches a host
 * against each live entry and its subdomains. addDomains and removeDomains do their inserts and
 * removals in a separate IO coroutine, so those writes may not have finished when the functions
 * return.
 */
package app.dns

import android.content.Context
import android.content.SharedPreferences
import com.lantavia.epaassdk.wp.WhitelistedDomain
import com.lantavia.ids.FirewallManager
import com.lantavia.ids.db.WhitelistDb
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import whitelist.WhitelistEntry
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object DomainsWhitelistSettings {

    private const val WHITELIST_DOMAINS = "whitelist.domains"

    private val prefs: SharedPreferences = FirewallManager.getInstance().context.getSharedPreferences("lantavia.ids.sdk.prefs", Context.MODE_PRIVATE)
    private val dao = WhitelistDb.getInstance().whitelistDao()

    /**
     * A timeout of Long.MAX_VALUE is kept as is, so that entry never expires. Any other value
     * counts as seconds from now: 60 becomes now + 60000 ms. Each host is passed through
     * DomainNormalizer.hostOf.
     */
    private fun absolutizeTimeouts(domainsList: Set<WhitelistedDomain>): Set<WhitelistedDomain> {
        val list = mutableSetOf<WhitelistedDomain>()
        for (domain in domainsList) {
            var timeout = domain.timeout

            // Relative timeouts in seconds become absolute expiry timestamps in milliseconds
            if (timeout < Long.MAX_VALUE) {
                timeout = TimeUnit.SECONDS.toMillis(timeout) + System.currentTimeMillis()
            }

            list.add(WhitelistedDomain(DomainNormalizer.hostOf(domain), timeout))
        }
        return list
    }

    /**
     * Reads the stored JSON array of {domain, timeout} objects and keeps only entries whose
     * timeout is still in the future. Malformed JSON ends parsing silently, and the entries
     * collected before the error are returned.
     */
    private fun loadDomainsFromPrefs(): Set<WhitelistedDomain> {
        val jDomains = prefs.getString(WHITELIST_DOMAINS, JSONArray().toString())
        val domains = mutableSetOf<WhitelistedDomain>()

        try {
            val jsonDomains = JSONArray(jDomains.toString())

            val currentTimestamp = System.currentTimeMillis()
            for (i in 0 until jsonDomains.length()) {
                val jobj = jsonDomains.getJSONObject(i)
                val d = parseDomain(jobj)

                if (currentTimestamp < d.timeout) domains.add(d)
            }

            // Update the prefs with the already filtered domains
            val jsonArray = JSONArray(domains.toString())
            prefs.edit().putString(WHITELIST_DOMAINS, jsonArray.toString()).apply()

        } catch (ignored: JSONException) {
        }

        return domains
    }

    private fun parseDomain(jobj: JSONObject): WhitelistedDomain {
        val domain = jobj.getString("domain")
        val timeout = jobj.getLong("timeout")

        return WhitelistedDomain(domain, timeout)
    }

    private suspend fun migrateFromSharedPrefToDb() {
        val domains = loadDomainsFromPrefs()
        // Returning early means an empty stored list causes no database writes.
        if (domains.isEmpty()) return

        for (domain in domains)
            dao.insert(WhitelistEntry(DomainNormalizer.hostOf(domain), domain.timeout))
        // Clearing the stored key afterwards leaves later calls with nothing to migrate.
        prefs.edit().putString(WHITELIST_DOMAINS, JSONArray().toString()).apply()
    }

    suspend fun addDomains(domainsList: Set<WhitelistedDomain>) {
        val list = absolutizeTimeouts(domainsList)

        GlobalScope.launch(Dispatchers.IO) {
            for (domain in list)
                dao.insert(WhitelistEntry(domain.domain, domain.timeout))
        }
    }

    /**
     * Migration runs first so that entries from preferences are included. Only entries with a
     * future deadline are returned. Expired rows are collected during the scan and removed once it
     * ends.
     */
    suspend fun getWhitelistedDomains(): MutableSet<WhitelistedDomain> {
        migrateFromSharedPrefToDb()

        val expiredDomains = mutableListOf<String>()
        val domains = mutableSetOf<WhitelistedDomain>()
        val dbDomains = dao.getAll()

        val currentTimestamp = System.currentTimeMillis()
        for (dbDomain in dbDomains) {
            if (currentTimestamp < dbDomain.timeout)
                domains.add(WhitelistedDomain(dbDomain.domain, dbDomain.timeout))
            else
                expiredDomains.add(dbDomain.domain)
        }

        //Cleanup whitelist entries with expired timestamps
        for (expiredDomain in expiredDomains)
            dao.remove(expiredDomain)

        return domains
    }

    suspend fun isDomainWhitelisted(domain: String): Boolean {
        val dbDomains = dao.getAll()
        if (dbDomains.isEmpty()) return false

        val currentTimestamp = System.currentTimeMillis()
        for (dbDomain in dbDomains) {
            // A deadline equal to now already counts as expired. Expired rows are deleted as the
            // loop meets them, but the loop returns at the first match, so rows after that match
            // are not checked.
            if (currentTimestamp >= dbDomain.timeout) {
                dao.remove(dbDomain.domain)
                continue
            }

            if (isSameOrSubdomain(domain, dbDomain.domain)) return true
        }

        return false
    }

    /**
     * Trailing dots are stripped and case is ignored, so "Mail.Example.com." matches the parent
     * "example.com". The required '.' before the parent keeps "badexample.com" from matching. An
     * empty name never matches.
     */
    private fun isSameOrSubdomain(host: String, parent: String): Boolean {
        val h = host.trimEnd('.')
        val p = parent.trimEnd('.')
        if (h.isEmpty() || p.isEmpty()) return false
        return h.equals(p, ignoreCase = true) || h.endsWith(".$p", ignoreCase = true)
    }

    suspend fun removeDomains(domainsList: Set<String>) {
        GlobalScope.launch(Dispatchers.IO) {
            for (domain in domainsList)
                dao.remove(domain)
        }
    }
}
