package app.filter

import android.content.Context
import android.os.Build
import com.lantavia.ids.service.LocalVPNService
import java.net.Inet6Address
import java.net.InetAddress

class NetworkUtils {
  companion object Helpers {
      fun randomAlphanumeric(length: Int): String {
        val charPool = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        // Draws from 62 characters. A length of zero or less yields an empty string.
        return (1..length)
          .map { charPool.random() }
          .joinToString("")
      }

      fun isAndroidOreoOrLater() : Boolean {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
      }

      fun isAndroid13OrLater() : Boolean {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
      }

      fun isIpv6Address(ipAddress: String): Boolean {
        // Return true if ipAddress is an Internet Protocol version 6 (IPv6) address. Otherwise, return false.
        val address = InetAddress.getByName(ipAddress)
        return address is Inet6Address
      }

      fun isAlwaysOnVpnActive( vpnService: LocalVPNService? ): Boolean {
        // isLockdownEnabled is only available from Android 10 (API 29).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        // A null service reports false rather than failing.
        return vpnService?.isLockdownEnabled ?: false
      }

      /**
       * With the always-on VPN in lockdown, apps kept out of the tunnel lose the network, so every
       * app stays inside it.
       */
      fun shouldFilterAllApps(context: Context): Boolean {
        return isAlwaysOnVpnActive(context as? LocalVPNService)
      }

      /** From Android O a background start of the VPN service must be a foreground-service start. */
      fun shouldStartForeground(): Boolean {
        return isAndroidOreoOrLater()
      }

      /** A random alphanumeric id of [length] characters, used to tag flows in the logs. */
      fun generateId(length: Int): String {
        return randomAlphanumeric(length)
      }
  }
}
