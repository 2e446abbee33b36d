/*
 * Process-wide holder that tracks the running LocalVPNService, its last connection state and the
 * traffic observers registered by callers. Observers are stored even while no service is attached
 * and are pushed to the service when setService() attaches one, so setting them before or after
 * the service starts gives the same result. State changes reach stateLiveData through postValue,
 * which accepts calls from any thread.
 */
package com.lantavia.ids.service

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import app.filter.NetworkUtils
import core.AppContext
import com.lantavia.epaassdk.wp.IOpenCloseTrafficObserver
import com.lantavia.epaassdk.wp.ITrafficObserver
import com.lantavia.ids.FirewallManager
import com.lantavia.ids.cache.BDCache
import logging.AppLogger

object VpnController {
    private var service: LocalVPNService? = null
    private var state: LocalVPNService.VpnState2? = null
    private var trafficObserver: ITrafficObserver? = null
    private var openCloseObserver: IOpenCloseTrafficObserver? = null
    private var stateLiveData = MutableLiveData<LocalVPNService.VpnState2>()

    fun clearCache2() {
        BDCache.getInstance(AppContext.getInstance()).clearCache()
    }

    /**
     * Clears both the stored copy and the one on the current service, so a later setService() does
     * not reapply it.
     */
    fun clearTrafficObserver() {
        trafficObserver = null
        service?.clearTrafficObserver()
    }

    fun clearOpenCloseObserver() {
        openCloseObserver = null
        service?.setOpenCloseTrafficObserver(null)
    }
    fun setTrafficObserver(trafficObserver: ITrafficObserver) {
        this.trafficObserver = trafficObserver
        service?.setTrafficObserver(trafficObserver)
    }

    fun setOpenCloseObserver(iOpenCloseObserver: IOpenCloseTrafficObserver) {
        openCloseObserver = iOpenCloseObserver
        service?.setOpenCloseTrafficObserver(openCloseObserver)

    }


    @Synchronized
    fun updateState(state: LocalVPNService.VpnState2?) {
        // The field keeps a state only while a service is attached, yet a non-null argument is
        // posted to the LiveData either way.
        this.state = if (service == null) null else state
        state?.apply(stateLiveData::postValue)
    }

    /**
     * On null, the observers are removed from the outgoing service before it is dropped; the
     * stored observers are then applied to whichever service is now set.
     */
    fun setService(localVpnService: LocalVPNService?) {
        if (localVpnService == null) {
            service?.setOpenCloseTrafficObserver(null)
            service?.clearTrafficObserver()
        }
        service = localVpnService
        this.trafficObserver?.let { observer ->
            localVpnService?.setTrafficObserver(observer)
        }
        openCloseObserver?.let {
            service?.setOpenCloseTrafficObserver(it)
        }
    }

    @Synchronized
    fun start(context: Context) {
        // A second call while a service is set returns without sending another intent.
        if (service != null) {
            AppLogger.debug("localVPNService is not null")
            return
        }
        val intent = Intent(context, LocalVPNService::class.java)
        // NetworkUtils decides whether startForegroundService is used, which obliges the service
        // to call startForeground shortly after starting.
        if (NetworkUtils.shouldStartForeground()) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
        // This reads back the current field; if setService() has not yet run, updateState stores
        // null and posts only the previous state, if any.
        val vpnState = status.connectionState
        updateState(vpnState)
        AppLogger.debug("VPNController - Start(Synchronized) executed - $context")
    }

    /**
     * Recomputed on every read from the firewall flag, the attached service and the last state;
     * isRunning needs both booleans true.
     */
    val status: VpnState2
        get() {
            val vpnEnabled = FirewallManager.getInstance().isVpnEnabled()
            val serviceBound = service?.isControllerRunning() ?: false
            return VpnState2(vpnEnabled, serviceBound, state)
        }

    @Synchronized
    fun stop(context: Context) {
        AppLogger.debug("VPN Controller stop with context: $context")

        // State is cleared before stopping, and the later updateState(null) leaves the LiveData
        // value unchanged, since null is never posted.
        state = null
        service?.stopVpn(true)
        service = null
        updateState(state)
    }

    fun refresh() {
        // Does nothing when no service is attached.
        service?.updateVpnState()
    }

    // Singleton must not be cloned
    @Throws(CloneNotSupportedException::class)
    fun clone(): Any {
        throw CloneNotSupportedException()
    }
}
