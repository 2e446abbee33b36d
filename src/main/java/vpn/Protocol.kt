/*
 * Restricts protocol to two singletons, Udp and Tcp, each with its name.
 */
package vpn

sealed class Protocol(val name: String) {
    object Udp: Protocol(name="udp")
    object Tcp: Protocol(name="tcp")
}
