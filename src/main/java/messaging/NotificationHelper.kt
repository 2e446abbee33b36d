package messaging

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.storage.BdUtils
import org.json.JSONObject

/**
 * Hands connect-cloud push messages to the app's receivers: each push "content" goes out as a local broadcast
 * "com.lantavia.fcm.intent.RECEIVE", its top-level fields as string extras (app_fields, user_fields, ...), with
 * the data uri "bdpush://<target app id>" (the full app id, partner id first), the scheme and authority the
 * anti-theft's and the remote scan's receivers listen on; other receivers use the filter from [createIntentFilter].
 */
object NotificationHelper {
    const val ACTION_RECEIVE = "com.lantavia.fcm.intent.RECEIVE"
    const val SCHEME = "bdpush"
    private const val TAG = "NotificationHelper"

    /**
     * Filter for the pushes aimed at one app (its full app id) of one partner; without ids it takes only a push
     * that names no app.
     */
    @JvmStatic
    fun createIntentFilter(partnerId: String?, appId: String?): IntentFilter {
        val filter = IntentFilter(ACTION_RECEIVE)
        if (!partnerId.isNullOrEmpty() && !appId.isNullOrEmpty()) {
            filter.addDataScheme(SCHEME)
            filter.addDataAuthority(appId, null)
        }
        return filter
    }

    @JvmStatic
    fun handleContent(context: Context, content: JSONObject) {
        val intent = Intent(ACTION_RECEIVE)
        val keys = content.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            intent.putExtra(key, content.opt(key)?.toString())
        }
        val appId = content.optJSONObject("app_fields")?.optJSONObject("connect_target")?.optString("app_id")
        if (!appId.isNullOrEmpty()) {
            intent.data = Uri.parse("$SCHEME://$appId")
        }
        BdUtils.logInfo(TAG, "handleContent: broadcasting push for app $appId")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * A push payload the host app received itself goes the same way as one from the messaging service.
     */
    @JvmStatic
    fun showNotification(context: Context, payload: JSONObject) = handleContent(context, payload)
}
