package obtatec

/**
 * Settings of the VPN engine's traffic logging: the tag its lines carry.
 */
object TrafficConfigurator {

    var tag: String = "[VPN-SDK]"
        private set

    fun configure(tag: String) {
        this.tag = tag
    }
}
