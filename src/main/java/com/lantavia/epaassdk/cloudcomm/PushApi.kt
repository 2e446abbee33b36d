/*
 * Registers the device for push messages and handles incoming payloads. setupPush checks the app
 * id, sender id and context in that order and reports the first missing one as an
 * InvalidConfiguration error. It then creates the DeviceSyncClient if needed, obtains the
 * FcmManager, clears the notification for dispatchMeta and registers on the "event" topic.
 * handlePush shows a notification when a context exists and always forwards the payload to
 * EventBridge.
 */
package com.lantavia.epaassdk.cloudcomm

import android.content.Context

import com.bd.android.connect.push.FcmManager
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError

import app.events.EventBridge

import messaging.NotificationHelper
import messaging.PushRegisterListener

import org.json.JSONObject

import app.storage.ReportedException

import connect.events.DeviceSyncClient

internal object PushApi : CloudPushInterface {
    private const val TAG = "PushApi"
    private const val TOPIC_EVENT = "event"
    /**
     * Created at most once, by the first setupPush call that finds a context, and kept for the
     * object's lifetime.
     */
    private var eventsManager: DeviceSyncClient? = null

    fun setupPush(dispatchMeta: String, onCompleteListener: (response: EvroVioResponse<PushResult, *>) -> Unit) {
        val appId = EvroVioProvider.getAppId() ?: run {
            onCompleteListener(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId))
            return
        }

        val senderId = EvroVioProvider.getSenderId() ?: run {
            onCompleteListener(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.SenderId))
            return
        }

        EvroVioProvider.getContext()?.let { ctx ->
            if (eventsManager == null) {
                eventsManager = DeviceSyncClient(EvroVioProvider.getContext())
            }

            val pushManager = getPushManager(ctx)

            pushManager.removeNotification(dispatchMeta)
            pushManager.register(senderId, "", appId, TOPIC_EVENT, null, object : PushRegisterListener {
                // Only this callback completes the request; onPushGoogleRegister below is empty,
                // so nothing reaches the caller from it.
                override fun onPushNimbusRegister(pushId: String?) {
                    onCompleteListener(EvroVioResponse.Success(PushResult(pushId)))
                }

                override fun onPushGoogleRegister(googleId: String?, gcm: String?) {
                }
            })
        } ?: kotlin.run {
            onCompleteListener(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context))
        }
    }

    // Initializes the push manager on first use
    private fun getPushManager(ctx: Context) = try {
        // When requireInstance throws ReportedException, the manager is initialized with ctx and
        // fetched again; any other exception propagates to setupPush.
        FcmManager.requireInstance()!!
    } catch (e: ReportedException) {
        FcmManager.init(ctx)
        FcmManager.requireInstance()!!
    }

    override fun handlePush(payload: JSONObject) {
        EvroVioProvider.getContext()?.let { ctx ->
            NotificationHelper.showNotification(ctx, payload)
        }
        // Runs even when no context is available, in which case the payload is forwarded without
        // showing a notification.
        EventBridge.forwardPayload(payload)
    }
}
