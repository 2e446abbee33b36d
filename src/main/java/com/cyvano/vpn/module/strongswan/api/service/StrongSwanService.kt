/*
 * Runs the strongSwan charon VPN service: onCreate registers the local certificate store, loads
 * the native bridge, starts certificate loading in the background and binds to
 * VPNModuleStrongSwanVpnStateService. addNotification takes the foreground notification from that
 * bound state service. onRevoke tells the state service, by local broadcast, that VPN permission
 * was withdrawn.
 */
package com.cyvano.vpn.module.strongswan.api.service

import datasource.LogTag
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import app.notification.NotificationConfigView
import logging.AppLogger
import java.io.File
import java.security.Security
import java.util.concurrent.Executors
import org.strongswan.android.logic.CharonVpnService
import org.strongswan.android.logic.TrustedCertificateManager
import org.strongswan.android.security.LocalCertificateKeyStoreProvider
import org.strongswan.android.security.LocalCertificateStore
import org.strongswan.android.security.LocalCertificateStoreContextProvider

class StrongSwanService : CharonVpnService(), LocalCertificateStoreContextProvider {
    /**
     * Shows nothing unless mService is a VPNModuleStrongSwanVpnStateService with a non-null
     * connectionNotification. Binding finishes asynchronously, so a call made before then shows
     * nothing.
     */
    override fun addNotification() {
        AppLogger.info("StrongSwanService(${this}) addNotification service: $mService, Thread: ${Thread.currentThread()}")
        val vpnStateService = mService as? VPNModuleStrongSwanVpnStateService
        val notificationBuilder = vpnStateService?.connectionNotification

        notificationBuilder?.let {
            AppLogger.info("StrongSwanService(${this}) addNotification Notification: $notificationBuilder, Thread: ${Thread.currentThread()}")
            // startForeground runs on the mHandler thread. If mHandler is still null, nothing is
            // posted.
            mHandler?.post {
                showNotification(this, it)
            }
        }
    }

    override fun onCreate() {
        //Making the local certificate store context aware
        LocalCertificateStore.b = this

        // Security.addProvider appends the provider and returns -1 without change if one with the
        // same name is already installed.
        Security.addProvider(LocalCertificateKeyStoreProvider())

        System.loadLibrary("androidbridge")

        // Loading runs on its own thread, so onCreate returns before the trusted certificates are
        // available.
        Executors.newSingleThreadExecutor().submit {
            loadCertificates()
        }

        mLogFile = filesDir.absolutePath + File.separator + "charon.log"
        mAppDir = filesDir.absolutePath
        // The no-argument Handler binds to the calling thread's Looper, here the thread running
        // onCreate.
        mHandler = Handler()
        mDataSource = LogTag(this)
        mDataSource.m()
        // The thread is created with this service as its Runnable but is not started here.
        mConnectionHandler = Thread(this)
        bindService(
            Intent(
                this,
                VPNModuleStrongSwanVpnStateService::class.java,
            ), mServiceConnection, BIND_AUTO_CREATE
        )
    }

override fun stateChanged() {

}
    /**
     * Gives the local certificate store this service as its Context.
     */
    override fun onProvideContext(): Context = this

    override fun onRevoke() {
        // The action and extra key must match the filter registered in
        // VPNModuleStrongSwanVpnStateService.connect and the key its receiver checks.
        val intent = Intent("com.cyvano.vpn.module.strongswan.api.service.BROADCAST_VPN_WRAPPER")
        intent.putExtra("com.cyvano.vpn.module.strongswan.api.service.VPN_REVOKED", true)
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // LocalBroadcastManager only queues delivery to the main thread, so the receiver runs
        // after this method has returned.
        localBroadcastManager.sendBroadcast(intent)
        super.onRevoke()
    }

    companion object {

        /**
         * Sets mShowNotification before startForeground, using the id and notification from the
         * config.
         */
        private fun showNotification(charonVpnService: StrongSwanService, notificationConfig: NotificationConfigView) {
            charonVpnService.mShowNotification = true
            charonVpnService.startForeground(
                notificationConfig.getNotificationId(),
                notificationConfig.getNotification()
            )
        }
        private fun loadCertificates() {
            val manager = TrustedCertificateManager.getInstance()
            manager.load()
        }
    }
}
