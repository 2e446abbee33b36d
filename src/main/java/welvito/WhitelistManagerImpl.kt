/*
 * Answers whether a domain is whitelisted by blocking the caller until the settings lookup
 * finishes on the IO dispatcher.
 */
package welvito

import app.dns.DomainsWhitelistSettings
import doh.IWhitelistManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import logging.AppLogger

class WhitelistManagerImpl : IWhitelistManager {
    @Throws(InterruptedException::class)
    override fun isWhitelisted(domain: String?): Boolean {
        // A null domain is reported as not whitelisted without any lookup.
        if (domain == null) {
            AppLogger.log("Domain is null")
            return false
        }

        AppLogger.debug("WHITELIST", "Current domain: $domain")

        // Проверяем, что домен включен в список разрешённых
        val res = runBlocking(Dispatchers.IO) {
            // Runs inside runBlocking, so this synchronous method waits for the lookup's result.
            DomainsWhitelistSettings.isDomainWhitelisted(domain)
        }

        AppLogger.debug("WHITELIST", "Whitelist status for domain: $domain -> $res")
        return res
    }
}
