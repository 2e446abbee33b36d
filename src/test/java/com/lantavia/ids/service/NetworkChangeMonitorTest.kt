package com.lantavia.ids.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Looper
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NetworkChangeMonitorTest.ShadowAvailableOnRegister::class])
class NetworkChangeMonitorTest {

    /** As the system does for a network that is already up, onAvailable comes right on registration. */
    @Implements(ConnectivityManager::class)
    class ShadowAvailableOnRegister : ShadowConnectivityManager() {
        @Implementation
        override fun registerNetworkCallback(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback) {
            super.registerNetworkCallback(request, callback)
            callback.onAvailable(activeNetwork)
        }
    }

    @Test
    fun theNetworkAvailableAtRegistrationIsReported() {
        val context = RuntimeEnvironment.getApplication()
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val changes = CopyOnWriteArrayList<NetworkChangeMonitor.UnderlyingNetworks?>()

        NetworkChangeMonitor(context, object : NetworkChangeMonitor.NetworkListener {
            override fun onNetworksChanged(networks: NetworkChangeMonitor.UnderlyingNetworks?) { changes.add(networks) }
            override fun onNetworksLost() {}
        })
        val handlerLooper = ShadowLooper.getAllLoopers().first { it.thread.name == "NetworkRequestHandler" }
        shadowOf(handlerLooper).idleFor(Duration.ofSeconds(3))

        assertEquals(setOf(connectivity.activeNetwork), changes.single()?.getAllNetworks())
    }
}
