package blocklist

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Packages whose connections the tunnel's flow decision blocks ("Block"); every other flow is
 * forwarded ("Base") to the traffic observers. Nothing in this build adds to it.
 */
object BlockedApps {
    private val packages = CopyOnWriteArraySet<String>()

    fun blockedPackages(): Set<String> = packages
}
