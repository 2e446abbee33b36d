/*
 * Schedules a once-a-day background task through TaskScheduler and sends a ping to the
 * connect/ping endpoint with the app version, the OS and the active subscriptions. sendPing does
 * its work on an IO coroutine. It builds a PDI for the given app id and a payload whose
 * subscription part comes from SubscriptionManager, posts both, and hands the response JSON to the
 * optional listener only on status 200. Scheduling and cancelling share one task tag string, so
 * the two must stay identical.
 */
package app.ping

import android.content.Context
import android.os.Build
import app.connect.PdiBuilder
import app.network.HttpClient
import app.storage.BdUtils
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.bd.android.shared.scheduler.TaskScheduler
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

public object ConnectPing {
    private val TAG: String = ConnectPing::class.java.simpleName

    @JvmStatic
    public fun schedulePing(context: Context) {
        // Uses the default shouldUpdateCurrent of false.
        scheduleDailyPingAlarm(context)
    }

    @JvmStatic
    public fun cancelDailyPing(context: Context) {
        val taskScheduler = TaskScheduler.getInstance(context)
        // This tag must match the one scheduleDailyPingAlarm registers for the cancel to target
        // that task.
        taskScheduler.cancelPeriodicTask("com.lantavia.connect.daily.ping")
    }

    @JvmStatic
    public fun scheduleDailyPingAlarm(context: Context, shouldUpdateCurrent: Boolean = false) {
        BdUtils.logInfo(TAG, "schedule ping alarm = com.lantavia.connect.daily.ping should update job: " + shouldUpdateCurrent)
        val scheduler = TaskScheduler.getInstance(context)
        // One hour, 3600 seconds, passed alongside the 86400-second daily period.
        val flexBuffer = TimeUnit.HOURS.toSeconds(1)
        scheduler.schedulePeriodic(
            0,
            "com.lantavia.connect.daily.ping",
            null,
            TimeUnit.DAYS.toSeconds(1),
            flexBuffer,
            true,
            shouldUpdateCurrent
        )
    }

    @JvmStatic
    public fun sendPing(context: Context, appId: String, listener: ((JSONObject) -> Unit)? = null) {
        // An empty app id returns at once, so no request is made and the listener is never called.
        if (appId.isEmpty()) {
            BdUtils.logInfo(TAG, "cancel periodic ping alarm because AppId isn't found.")
            return
        }

        // Each call starts its own scope, so sendPing returns before the request finishes and the
        // listener runs on an IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            val pdi = PdiBuilder.getSpecificPdi(appId)
            val payload = buildPayload(context)
            val response = HttpClient().post("connect/ping", "ping", payload, pdi)

            // A null response, a response without JSON or any status other than 200 ends silently
            // without calling the listener.
            if (listener != null && response != null && response.json != null) {
                if (response.statusCode == 200) {
                    val jsonObject = response.json
                    if (jsonObject != null) {
                        BdUtils.logInfo(TAG, "ping sent successfully")
                        listener(jsonObject)
                    }
                }
            }
        }
    }

    @JvmStatic
    public fun sendPingNoCallback(context: Context, appId: String) {
        // Gives Java callers a two-argument form, since the default listener of sendPing has no
        // Java overload; the response is dropped.
        sendPing(context, appId)
    }

    /**
     * Produces for example {"version":…, "os":"android", "os_version":…, "subscriptions":[…]} and
     * leaves out the subscriptions key when no active subscription exists.
     */
    private fun buildPayload(context: Context): JSONObject {
        val version = BdUtils.getVersionName(context)
        val subscriptions = buildSubscriptionsArray()
        return JSONObject().apply {
            put("version", version)
            put("os", "android")
            put("os_version", Build.VERSION.RELEASE)
            if (subscriptions.length() > 0) {
                put("subscriptions", subscriptions)
            }
        }
    }

    private fun buildSubscriptionsArray(): JSONArray {
        // Without an initialized SubscriptionManager, the empty array makes buildPayload omit
        // subscriptions.
        if (!SubscriptionManager.isInitialized()) {
            return JSONArray()
        }
        val appIds = SubscriptionManager.getInstance().getAppIds()
        if (appIds.isEmpty()) {
            return JSONArray()
        }

        val subscriptions = JSONArray()
        for (appId in SubscriptionManager.getInstance().getAppIds()) {
            // Only active subscriptions are reported
            if (appId.isEmpty() || SubscriptionManager.getInstance().getRemainingDays(appId) <= 0) {
                continue
            }

            // putOpt leaves out any field whose getter returns null, so an entry may carry fewer
            // than four keys.
            val sub = JSONObject().apply {
                putOpt("bundle_id", SubscriptionManager.getInstance().getAccountId(appId))
                putOpt("service_id", SubscriptionManager.getInstance().getServiceId(appId))
                putOpt("subscription_type", SubscriptionManager.getInstance().getLicenseType(appId))
                putOpt("subscription_level", SubscriptionManager.getInstance().getToken(appId))
            }
            subscriptions.put(sub)
        }

        return subscriptions
    }
}
