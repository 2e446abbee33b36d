/*
 * Turns a DNS setting into a flow of DNS-list results. Custom and default settings give a fixed
 * list, while system and private settings map each configuration from the repository to its
 * protected or partner list. Every path first emits a bare Failure, then wraps each list in
 * Success, and turns upstream errors into Failure.
 */
package app.account

import app.flow.singleValueFlow as fromList
import logging.AppLogger
import app.vpn.config.DnsSetting
import app.repository.ApiConfigurationRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

internal class DnsListInteractor(
    private val apiConfigurationRepository: ApiConfigurationRepository
) : DnsListProvider {

    override fun getDnsList(dnsSettings: DnsSetting): Flow<DnsListResult> {
        // A null configuration or a missing list gives an empty list, so these branches emit
        // Success with no entries rather than a Failure.
        return when (dnsSettings) {
            is DnsSetting.Custom -> fromList(dnsSettings.dns)
            is DnsSetting.DefaultDns -> fromList(listOf())
            is DnsSetting.SystemDns -> apiConfigurationRepository
                .get()
                .map { apiConfiguration -> apiConfiguration?.protectedDNS ?: listOf() }
            is DnsSetting.PrivateDns -> apiConfigurationRepository
                .get()
                .map { apiConfiguration ->
                    apiConfiguration?.partnerDNS ?: listOf<String>().also {
                        AppLogger.info("DNS filtering disabled, no partner DNS found, using default DNS")
                    }
                }
        }
            .map<List<String>, DnsListResult> { DnsListResult.Success(it) }
            .catch { emit(DnsListResult.Failure(it)) }
            .onStart { emit(DnsListResult.Failure()) }
    }
}
