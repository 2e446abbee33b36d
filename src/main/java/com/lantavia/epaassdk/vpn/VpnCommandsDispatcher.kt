package com.lantavia.epaassdk.vpn

import logging.AppLogger
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.FeaturesManager
import com.lantavia.epaassdk.core.SmartCacheManager
import com.lantavia.epaassdk.core.StartSDKManager
import com.lantavia.epaassdk.wp.WPCommandsDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * An object that holds the abstract implementation used to dispatch all VPN-related commands.
 */
object VpnCommandsDispatcher {
  private const val VPN_SDK_ACTION = "com.lantavia.VpnSDK.SEND_COMMAND"
  private const val TAG = "EVROVIO"

  /**
   * VpnCommandsDispatcher backend interface
   */
  interface VpnCommandsListener {
    fun sendCommand(cmd: VPN<*>)
    fun notifyTunnelChange(cmdCallback: (hasTunnels: Boolean) -> Unit)
    fun setEnableState(isEnabled: Boolean, isFull: Boolean)
    fun dispose()
  }

  private var mVpnCommandListener: VpnCommandsListener? = null
  private val cacheInfo = SmartCacheManager.get(SmartCacheManager.Module.Vpn)

  /**
   * Notifies the VPN backend that the tunnel state has changed.
   * Calls the method notifyTunnelChange from the listener, or reports false if no listener is registered
   *
   * @param cmdCallback Callback that reports if there are any VPN tunnels
   */
  fun notifyVPNForTunnelChange(cmdCallback: (hasTunnels: Boolean) -> Unit) {
    // With no listener registered, this reports false at once and does not try to start the SDK.
    if (mVpnCommandListener == null) {
      cmdCallback(false)
      return
    }
    start()

    mVpnCommandListener?.notifyTunnelChange(cmdCallback)
  }

  // Connect commands are sent only after WP has been notified of the tunnel change;
  // returns true when the command was handled here.
  private fun checkForConnectCmd(cmd: VPN<*>): Boolean {
    val success =
      if (cmd is VPN.CMD_CONNECT) {
        // The command is sent only inside the WP callback, on a background coroutine, so it may
        // arrive after later commands. If the listener is gone by then, the command is cached
        // instead of lost.
        WPCommandsDispatcher.notifyWPForTunnelChange {
          CoroutineScope(Dispatchers.Default).launch {
            mVpnCommandListener
              ?.run {
                sendCommand(cmd)
              }
              ?: run {
                cacheInfo.add(cmd)
              }
          }
        }
        // This is true as soon as the WP notification is requested, before the command is actually
        // sent, so callers must not send it again.
        true
      } else {
        false
      }
    return success
  }

  private fun isVpnFull(): Boolean = FeaturesManager.features.contains("vpn_full")

  /**
   * Informs the backend to dispose
   */
  fun dispose() {
    mVpnCommandListener?.dispose()
  }

  /**
   * Registers a new listener and flushes the cached commands and enable state to it.
   */
  fun registerCommandsListener(listener: VpnCommandsListener) {
    AppLogger.info("Vpn Registered")
    mVpnCommandListener = listener

    // Cached commands are replayed in cache order. Connect commands are routed through the WP
    // handshake instead of going straight to the listener.
    for (cmd in cacheInfo.getCommands<VPN<*>>()) {
      if (!checkForConnectCmd(cmd)) {
        mVpnCommandListener?.sendCommand(cmd)
      }
    }

    cacheInfo.run {
      if (enableState.hasValue()) {
        // The full-VPN flag is read now, at flush time, not when the enable state was cached.
        mVpnCommandListener?.setEnableState(enableState.value(), isVpnFull())
      }
    }
    // The cache is cleared after the flush so a later registration does not replay the same
    // commands or state.
    cacheInfo.clear()
  }

  /**
   * Propagates the VPN command execution through the selected backend
   *
   * @param cmd [VPN] command to be sent
   */
  fun sendCommand(cmd: VPN<*>) {
    if (mVpnCommandListener == null && !start()) {
      AppLogger.error("Could not start sendCommand - Vpn")
      cmd.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context))
      return
    }

    if (!checkForConnectCmd(cmd)) {
      mVpnCommandListener
        ?.run {
          sendCommand(cmd)
        }
        ?: run {
          // Without a listener the command waits here until registerCommandsListener flushes it.
          cacheInfo.add(cmd)
          AppLogger.error("Vpn not initialized. Could not send command:$cmd")
        }
    }
  }

  /**
   * Propagates the VPN enable state to the backend
   *
   * @param isEnabled Whether the VPN feature is enabled or not
   */
  fun setEnabledState(isEnabled: Boolean) {
    if (mVpnCommandListener == null && !start()) {
      AppLogger.error("Could not start setEnabledState - Vpn")
      return
    }

    mVpnCommandListener
      ?.run {
        setEnableState(isEnabled, isVpnFull())
      }
      ?: run {
        // The state is kept until a listener registers, then sent together with the current
        // full-VPN flag.
        cacheInfo.setState(isEnabled)
        AppLogger.error("VpnSDK enable state not set. Not initialized")
      }
  }

  fun start(): Boolean = StartSDKManager.startSDK(VPN_SDK_ACTION)
}
