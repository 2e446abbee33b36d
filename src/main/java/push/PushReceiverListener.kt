/*
 * Callback that receives the extras bundle of each accepted push broadcast.
 */
package push

import android.os.Bundle

interface PushReceiverListener {
    fun onPushNotificationReceived(pushNotificationPayload: Bundle)
}
