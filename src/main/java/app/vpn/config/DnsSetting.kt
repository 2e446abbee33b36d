/*
 * Closed set of DNS choices: three fixed modes or a custom server list.
 */
package app.vpn.config

sealed class DnsSetting {
    object SystemDns : DnsSetting()
    object PrivateDns : DnsSetting()
    object DefaultDns : DnsSetting()
    data class Custom(val dns: List<String>) : DnsSetting()
}
