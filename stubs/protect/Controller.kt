// Stand-in for the tunnel library's protect.Controller callback: the tunnel asks it to bind outgoing sockets
// (bind4/bind6 with the socket's fd) and to decide each new flow ("Block" or "Base").
package protect

interface Controller {
    fun bind4(fid: Long)

    fun bind6(fid: Long)

    fun flow(
        protocol: Int,
        uid: Long,
        src: String,
        dest: String,
        realIps: String?,
        domains: String?,
        blocklists: String
    ): String
}
