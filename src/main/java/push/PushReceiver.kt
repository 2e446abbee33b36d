/*
 * Listens for local broadcasts that carry push payloads and hands the extras bundle of each
 * matching intent to one listener. register builds the shared filter from the config and
 * subscribes through LocalBroadcastManager once, guarded by the registered flag. unregister drops
 * the listener and unsubscribes. Intents arriving before register or after unregister reach no
 * listener.
 */
package push

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import app.platform.Logger
import app.platform.PluginTag
import com.lantavia.evrovio.model.push.receiver.PushReceiverConfig
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class PushReceiver : BroadcastReceiver() {

    /**
     * Guards register, so a second call is ignored until unregister resets the flag.
     */
    private var registered = false
    private var listener : PushReceiverListener? = null

    val isRegistered: Boolean
        get() = registered

    @SuppressLint("WrongConstant")
    fun register(applicationContext: Context, pushReceiverConfig: PushReceiverConfig,
                         receiverListener: PushReceiverListener?) {

        if (!registered) {
            listener = receiverListener
            // The filter lives in the companion object, so schemes and authorities added here stay
            // on it across instances and repeated registrations.
            intentFilter.addDataScheme(pushReceiverConfig.intentFilterDataSchema)
            for (authority in pushReceiverConfig.intentFilterDataAuthorities) {
                // Authorities without a host are skipped rather than added to the filter.
                if (authority.host.isNullOrEmpty()) continue
                intentFilter.addDataAuthority(authority.host, authority.port)
            }
            LocalBroadcastManager.getInstance(applicationContext).registerReceiver(this, intentFilter)
            registered = true
            Logger.verbose(PluginTag.getTag(), "Registered push notifications broadcast receiver with config: $pushReceiverConfig")
        }
    }

    fun unregister(applicationContext: Context) {

        // Cleared before unsubscribing, so no later payload reaches the old listener.
        listener = null

        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(this)

        registered = false

        Logger.verbose(PluginTag.getTag(), "Unregistered push notifications broadcast receiver")
    }

    override fun onReceive(context: Context?, intent: Intent?) {

        Logger.info(PluginTag.getTag(), "onReceive - intent action received - action: ${intent?.action}: extra:${intent?.extras.toString()}")

        if (context != null && intent != null) {
            // Requires the receive action and a non-null extras bundle; any other intent is only
            // logged.
            if (!intent.action.isNullOrEmpty() && intent.extras != null
                    && intent.action == ACTION_RECEIVE) {
                Logger.info(PluginTag.getTag(), "onReceive - Push Notification action received")
                //as we filter the receive action, only push notification payload will be processed
                val pushNotificationPayload: Bundle? = intent.extras
                if (pushNotificationPayload != null) {
                    Logger.info(PluginTag.getTag(), "onReceive - Push Notification payload: $pushNotificationPayload")
                    // After unregister the listener is null and the payload is dropped.
                    listener?.onPushNotificationReceived(pushNotificationPayload)
                }
            }
        }
    }

    companion object {
        private const val ACTION_RECEIVE = "com.lantavia.fcm.intent.RECEIVE"

        //filter for push notifications
        private val intentFilter: IntentFilter = IntentFilter(ACTION_RECEIVE)
    }
}
