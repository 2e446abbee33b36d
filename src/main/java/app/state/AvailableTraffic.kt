package app.state

import org.joda.time.DateTime
import vpn.settings.VpnSettings
import java.util.concurrent.TimeUnit

/**
 * The traffic allowance of a limited VPN account: the limit the app's cloud sent with the VPN
 * tokens, and the traffic used since the period began, both kept in [VpnSettings]. A period lasts
 * 30 days from its start; then the used traffic starts again from zero.
 */
object AvailableTraffic {

    private val periodMillis = TimeUnit.DAYS.toMillis(30)

    /** The limit in bytes, or null when the account has none. */
    fun getLimit(): Long? = VpnSettings.lastTrafficLimit

    fun setLimit(limit: Long?) {
        VpnSettings.lastTrafficLimit = limit
    }

    /** Bytes used in the current period. */
    fun getConsumed(): Long = VpnSettings.currentTrafficConsumed

    fun addUsage(received: Long, sent: Long) {
        VpnSettings.currentTrafficConsumed = VpnSettings.currentTrafficConsumed + received + sent
    }

    fun isLimitExceeded(): Boolean {
        val limit = getLimit() ?: return false
        return getConsumed() >= limit
    }

    /**
     * The server reported the allowance as used up while the local count was still below the
     * limit: the local count is brought up to the limit.
     */
    fun syncUsage() {
        val limit = getLimit() ?: return
        if (getConsumed() < limit) {
            VpnSettings.currentTrafficConsumed = limit
        }
    }

    /** Starts a new period when the current one is over, or at once when [force] is true. */
    fun resetIfExpired(force: Boolean = false) {
        val now = DateTime.now().millis
        if (force || now - VpnSettings.lastUpdatedTrafficTimestamp >= periodMillis) {
            VpnSettings.currentTrafficConsumed = 0L
            VpnSettings.lastUpdatedTrafficTimestamp = now
        }
    }
}
