// Stand-in for the tunnel library's intra tunnel (the Go side that reads the tun device, resolves DNS over HTTPS
// and reports flows and DNS transactions). Nothing reads the tun fd here: the tunnel only remembers its modes and
// hands the project's Listener and Controller what it is given.
package intra

import protect.Controller

class Tunnel private constructor(
    val fd: Int,
    private val listener: Listener,
    private val controller: Controller,
    var dnsMode: Long,
    var firewallMode: Long,
) {
    @Volatile
    var isConnected: Boolean = true
        private set

    /** Changes the DNS, firewall and pass-through modes of a running tunnel. */
    fun setTunMode(dnsMode: Long, firewallMode: Long, ptMode: Long) {
        this.dnsMode = dnsMode
        this.firewallMode = firewallMode
    }

    /** Hands a finished DNS transaction to the listener, as the Go side does after each answer. */
    fun reportResponse(summary: dnsx.Summary) {
        if (isConnected) listener.onResponse(summary)
    }

    /** Asks the controller for a new flow's routing ("Block" or "Base"), as the Go side does per connection. */
    fun newFlow(protocol: Int, uid: Long, src: String, dest: String, realIps: String?, domains: String?): String =
        controller.flow(protocol, uid, src, dest, realIps, domains, "")

    fun disconnect() {
        isConnected = false
    }

    companion object {
        @JvmStatic
        fun connect(fd: Int, listener: Listener, controller: Controller, dnsMode: Long, firewallMode: Long): Tunnel =
            Tunnel(fd, listener, controller, dnsMode, firewallMode)
    }
}
