/*
 * Turns a DNS setting into a flow of DNS list results.
 */
package app.account

import app.vpn.config.DnsSetting
import kotlinx.coroutines.flow.Flow

internal interface DnsListProvider {

    fun getDnsList(dnsSettings: DnsSetting): Flow<DnsListResult>
}
