package config

import app.connect.ConnectHelper
import com.lantavia.karma.Configuration

/**
 * What the daily product keep-alive reports: whether it is on (the analytics configuration's
 * k_productKeepAlive) and the provider and organization the connect login stored.
 */
object ProductConfig {

    @JvmStatic
    fun isEnabled(): Boolean = Configuration.productKeepAlive

    /** Null when the account has no provider. */
    @JvmStatic
    fun getProviderId(): String? = ConnectHelper.getProviderId()

    /** Null when the account belongs to no organization. */
    @JvmStatic
    fun getOrganizationName(): String? = ConnectHelper.getOrganizationName()
}
