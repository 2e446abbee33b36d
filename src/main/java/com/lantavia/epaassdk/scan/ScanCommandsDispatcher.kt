/*
 * Routes antimalware commands and enable-state changes to one registered listener, buffering them
 * in the Antimalware cache while none is set. When no listener exists, sendCommand and
 * setEnabledState first ask StartSDKManager to start the scan SDK. A failed start abandons the
 * call, while a successful start with no listener yet caches the value. registerListener, holding
 * mutex, then replays the cached commands and enable state and clears the cache.
 */
package com.lantavia.epaassdk.scan

import logging.AppLogger

import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.SmartCacheManager
import com.lantavia.epaassdk.core.StartSDKManager

/**
 * ScanCommandsDispatcher dispatches Antimalware scan commands. If SDK is not initialized, the commands will be added to the Queue, to be processed on the registerListener call.
 */
internal object ScanCommandsDispatcher {
  private val cacheInfo = SmartCacheManager.get(SmartCacheManager.Module.Antimalware)

  private var mScanCommandListener: ScanCommandsListener? = null

  private val mutex = Any()

  fun registerListener(listener: ScanCommandsListener) {
    synchronized(mutex) {
      AppLogger.info("ScanSDK registered")
      mScanCommandListener = listener
      // Buffered commands reach the new listener before the cache is cleared, so each is delivered
      // once.
      cacheInfo.getCommands<ANTIMALWARE<*>>().forEach {
        mScanCommandListener?.onSendCommand(it)
      }
      // replay an enable state that was cached before a listener existed
      if (cacheInfo.enableState.isSet()) {
        mScanCommandListener?.setEnableState(cacheInfo.enableState.value())
      }
      cacheInfo.clear()
    }
  }

  fun sendCommand(command: ANTIMALWARE<*>) {
    if (mScanCommandListener == null) {
      if (!startScanSDK()) {
        AppLogger.e("Could not sendCommand - startScanSDK")
        // A failed start reports an InvalidConfiguration.Context error to the command's callback
        // instead of caching it.
        command.cmdCallback(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context))
        return
      }
    }

    mScanCommandListener?.let {
      it.onSendCommand(command)
    } ?: run {
      cacheInfo.add(command)
      AppLogger.e("ScanSDK not initialized. Could not send command:$command")
    }
  }

  fun setEnabledState(isEnabled: Boolean) {
    if (mScanCommandListener == null) {
      if (!startScanSDK()) {
        AppLogger.e("Could not setEnabledState - startScanSDK")
        // Unlike sendCommand, there is no callback here, so a failed start only logs.
        return
      }
    }
    mScanCommandListener?.let {
      it.setEnableState(isEnabled)
    } ?: run {
      cacheInfo.setState(isEnabled)
      AppLogger.e("Could not enable Antimalware. Not initialized")
    }
  }

  fun startScanSDK(): Boolean {
    return StartSDKManager.startSDK(SCAN_SDK_ACTION)
  }

  interface ScanCommandsListener {
    fun onSendCommand(command: ANTIMALWARE<*>)
    fun setEnableState(isEnabled: Boolean)
  }

  const val SCAN_SDK_ACTION = "com.lantavia.antimalware.sdk.SEND_COMMAND"
}
