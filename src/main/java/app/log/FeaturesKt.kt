/*
 * Returns true when the manager's features lack the vpn_full entry.
 */
package app.log

import com.lantavia.epaassdk.core.FeaturesManager

fun FeaturesManager.isVpnFullMissing(): Boolean = !features.contains("vpn_full")
