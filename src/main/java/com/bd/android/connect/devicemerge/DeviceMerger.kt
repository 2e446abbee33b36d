/*
 * Decides whether to send a one-time device merge request to a URL taken from cloud settings, and
 * keeps the outcome in private shared preferences. start configures the singleton with a context,
 * an app id and the preferences. check then either fetches settings at once when wifi is known to
 * be on, or subscribes to connection state and lets the wifi collector start the fetch.
 * performMerge refreshes the cached settings when the last successful fetch is over a day old,
 * requires enabled settings, wifi and a matching subscription, then sends the request. It either
 * records success or sets the retry flag and schedules a one-off retry, and a logout event cancels
 * scheduled tasks and wipes every stored flag.
 */
package com.bd.android.connect.devicemerge

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import events.LogoutEvent
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.bd.android.shared.scheduler.TaskScheduler
import events.MergeResultEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.connect.ConnectHelper
import app.connect.LoginManager
import app.network.HttpClient
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.joda.time.DateTimeUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.json.toStringList
import app.storage.BdUtils
import app.network.wifi.ConnectionStatusManager
import java.util.concurrent.TimeUnit

class DeviceMerger private constructor() {
  /**
   * Null until start or setContext runs.
   */
  private var context: Context? = null
  private var appId: String? = null
  /**
   * The last wifi state reported by the collector. It starts false, so the first check that passes
   * its guards goes through the connection-state flow.
   */
  private var wifiOn = false
  /**
   * Null before start, so every read returns its default and every write is dropped.
   */
  private var prefs: SharedPreferences? = null
  /**
   * Set to true by the wifi collector on each connection state it receives.
   */
  internal var requestInFlight = false

  /**
   * Construction through getInstance subscribes the singleton to logout events.
   */
  init {
    registerToEventBus()
  }

  @Subscribe
  fun onLogout(event: LogoutEvent?) {
    BdUtils.logInfo("EVENTBUS", "DeviceMerger received Logout event")
    // Both task kinds are cancelled because scheduleRetry uses this one tag for one-off and
    // periodic tasks.
    TaskScheduler.getInstance(context)
      .cancelOneOffTask(DEFAULT_SETTINGS_RETRY_DEDUPLICATE_TAG)
    TaskScheduler.getInstance(context)
      .cancelPeriodicTask(DEFAULT_SETTINGS_RETRY_DEDUPLICATE_TAG)
    // Removes the sent and retry flags, cached settings, last BSSID and last fetch time. The zero
    // timestamp then makes isCacheExpired true on the next run.
    clearPrefs()
  }

  fun registerToEventBus() {
    EventBus.getDefault().register(this)
  }

  internal fun launchGetSettings() {
    CoroutineScope(Dispatchers.IO).launch {
      performMerge()
    }
  }

  internal fun writeLastBssid(bssid: String) {
    prefs?.edit()
      ?.putString(PREF_LAST_BSSID, bssid)
      ?.apply()
  }

  private fun writeDuplicationSettings(settings: String) {
    prefs?.edit()
      ?.putString(PREF_DUPLICATION_DEVICE_SETTINGS, settings)
      ?.apply()
  }

  private fun writeDefaultsRequestTime() {
    prefs?.edit()
      ?.putLong(PREF_LAST_REQUEST_DEVICE_SETTINGS, DateTimeUtils.currentTimeMillis())
      ?.apply()
  }

  /**
   * Empty when no BSSID has been stored or start has not run, so the first known BSSID the
   * collector sees counts as new.
   */
  internal fun readLastBssid(): String = prefs?.getString(PREF_LAST_BSSID, "") ?: ""

  /**
   * 0 when settings were never fetched, which makes the cache count as expired.
   */
  private fun readLastDefaultsRequest(): Long = prefs?.getLong(PREF_LAST_REQUEST_DEVICE_SETTINGS, 0L) ?: 0L

  private fun clearPrefs() {
    prefs?.edit()
      ?.clear()
      ?.apply()
  }

  /**
   * Empty when nothing is cached; loadFromCache then fails to parse it and returns null.
   */
  fun getDuplicationSettings(): String =
    prefs?.getString(PREF_DUPLICATION_DEVICE_SETTINGS, "") ?: ""

  /**
   * The payload carries app_id and periodic_check, which the retry receiver reads to restart the
   * merger and to decide whether to clear the retry flag. Returns without scheduling if start has
   * not set an app id.
   */
  fun scheduleRetry(periodic: Boolean, timeInSeconds: Long) {
    val appId = appId ?: return
    val taskRequest = JSONObject().apply {
      put("app_id", appId)
      put("periodic_check", periodic)
    }

    if (periodic) {
      TaskScheduler
        .getInstance(context)
        .enqueuePeriodicTask(
          42,
          DEFAULT_SETTINGS_RETRY_DEDUPLICATE_TAG,
          taskRequest.toString(),
          timeInSeconds,
          TimeUnit.MINUTES.toSeconds(1L),
          true,
          false,
        )
    } else {
      TaskScheduler
        .getInstance(context)
        .scheduleOneOff(
          42,
          DEFAULT_SETTINGS_RETRY_DEDUPLICATE_TAG,
          taskRequest.toString(),
          timeInSeconds,
          true,
          false
        )
    }

  }

  /**
   * Success requires status 200 and a body containing the text "malware". A 200 with any other
   * body, or a 404, returns false. The result is posted as an event before it is returned.
   */
  fun sendMergeRequest(url: String): Boolean {
    val headers = mapOf(
      "User-Agent" to buildUserAgent(),
    )
    val client = HttpClient()
    val response = client.get(url, headers)
    BdUtils.logInfo(
      "DeviceMerger",
      "Response\ncode:" + response.statusCode + "\nbody:" + response.plainTextResponse
    )


    val isMalware = response.statusCode == 200 && response.plainTextResponse
      .contains("malware")
    postResult(isMalware, response.statusCode)
    return isMalware
  }

  fun postResult(result: Boolean, httpCode: Int) {
    // The HTTP code travels with the value, so subscribers can tell a non-200 failure from a 200
    // without the marker.
    val eventValue = if (result) "ok" else "not_box"
    EventBus.getDefault().post(MergeResultEvent(eventValue, httpCode))
  }

  /**
   * Once set, check returns early unless it is forced.
   */
  fun markRequestSent() {
    prefs?.edit()?.putBoolean(PREF_DUPLICATION_REQUEST_SENT, true)?.apply()
  }

  fun setContext(context: Context?) {
    this.context = context
  }

  fun getContext(): Context? = context

  fun setWifiOn(wifiOn: Boolean) {
    this.wifiOn = wifiOn
  }

  @SuppressLint("ApplySharedPref")
  fun turnOffRetry() {
    // commit writes synchronously, unlike the apply calls elsewhere, so the flag is stored before
    // the retry is scheduled.
    prefs?.edit()?.putBoolean(PREF_DUPLICATION_RETRY_ON, false)?.commit()
  }

  @SuppressLint("ApplySharedPref")
  fun turnOnRetry() {
    prefs?.edit()?.putBoolean(PREF_DUPLICATION_RETRY_ON, true)?.commit()
  }

  /**
   * A null subscription id from getSubscriptionId is looked up in bundles as is.
   */
  fun shouldMerge(settings: DeviceMergerSettings): Boolean =
    settings.enabled
      && wifiOn
      && settings.bundles.contains(getSubscriptionId())

  /**
   * Builds "<appId>/<version> (<connectId>,Android <release>; <model>/<build id>)". The app id
   * comes from LoginManager, not from the field set by start, and a null connect id appears as the
   * text "null".
   */
  fun buildUserAgent(): String {
    val connectId: String? = ConnectHelper.getUniqueIdOrNull()
    return (LoginManager.getInstance().appId
      + "/" + getAppVersion() + " ("
      + connectId + "," + buildDeviceInfo()
      + ")")
  }

  fun buildDeviceInfo(): String {
    return "Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + "/" + Build.ID
  }

  fun schedulePeriodicCheck(periodicCheckHours: Long) {
    // For example, 24 hours becomes 86400 seconds, scheduled as the period of the repeating check.
    val periodicCheckPeriodSeconds =
      TimeUnit.HOURS.toSeconds(periodicCheckHours)
    scheduleRetry(true, periodicCheckPeriodSeconds)
  }

  fun performMerge() {
    // Refresh the cached settings from the cloud once the cache has expired
    var settings = DeviceMergerSettings.loadFromCache()
    // Without network, or with a cache younger than a day, the cached copy is used unchanged.
    if (DeviceMergerSettings.isCacheExpired() && HttpClient.isNetworkAvailable()) {
      val httpRequest = JSONObject().apply {
        // The fixed APP_ID constant is sent here, not the app id passed to start.
        put("app_id", APP_ID)
      }
      val httpClient = HttpClient()
      val httpResponse =
        httpClient.post(APP_SETTINGS_ENDPOINT, APP_SETTINGS_ACTION, httpRequest, null)

      if (httpResponse.statusCode == 200) {
        val json = httpResponse.jsonObject
        if (json != null) {
          try {
            val parsedSettings = DeviceMergerSettings.parse(json)
            parsedSettings.saveToCache()
            // Stamps the fetch time, which restarts the one-day expiry. A failed fetch leaves the
            // old stamp, so the next run tries again.
            DeviceMergerSettings.clearCache()

            // Each successful fetch reschedules the periodic task with the server's period.
            schedulePeriodicCheck(parsedSettings.periodicCheckHours)
            settings = parsedSettings
          } catch (exc: JSONException) {
            BdUtils.logError(
              TAG,
              ("Default Settings exception: "
                + exc.message + " with cause: "
                + exc.cause + " and response: "
                + httpResponse.plainTextResponse)
            )
          }
        } else {
          BdUtils.logError(
            TAG,
            "Error decoding json response: " + httpResponse.plainTextResponse + ". Using cache..."
          )
        }
      } else {
        BdUtils.logError(
          TAG,
          ("Default Settings request Error: "
            + httpResponse.plainTextResponse + ". Using cache...")
        )
      }
    }

    // Null when the fetch failed or was skipped and the cache is empty or lacks a field.
    if (settings == null) {
      BdUtils.logError(
        TAG,
        "No settings from cloud or from cache. Aborting..."
      )
      return
    }

    // Sending is skipped while a retry is pending. A one-off retry clears the flag in the receiver
    // before it forces a check.
    if (shouldMerge(settings) && !isRetryOn()) {
      if (sendMergeRequest(settings.url)) {
        markRequestSent()
      } else {
        // The flag is set before scheduling, so checks made in the meantime stop at the retry
        // guard.
        turnOnRetry()
        BdUtils.logInfo(
          TAG,
          ("Merge request error. Retry in "
            + settings.retryInMinutes) + " minutes"
        )


        // For example, a retry of 15 minutes schedules a one-off task 900 seconds later.
        val retryPeriodSeconds = TimeUnit.MINUTES.toSeconds(
          settings.retryInMinutes.toLong()
        )
        scheduleRetry(false, retryPeriodSeconds)
      }
    }
  }

  fun getSubscriptionId(): String? =
    if (SubscriptionManager.isInitialized()) {
      SubscriptionManager.getInstance().getAccountId(appId)
    } else {
      null
    }

  fun check(force: Boolean) {
    // force, passed by the retry receiver, bypasses both this guard and the retry guard below.
    if (isRequestSent() && !force) {
      BdUtils.logInfo(
        TAG,
        "Deduplication request already sent"
      )
      return
    }

    if (isRetryOn() && !force) {
      BdUtils.logInfo(
        TAG,
        "Retry is already on. We skip check and wait for retry"
      )
      return
    }

    // Only unforced checks reach here with no request sent, so this inner test always passes.
    if (wifiOn) {
      if (!isRequestSent() || force) {
        launchGetSettings()
      }
    } else {
      // Each call made while wifi is off starts a new collector. collect runs for the life of the
      // flow, and every emission may start a fetch.
      CoroutineScope(Dispatchers.Default).launch {
        context?.let {
          ConnectionStatusManager.getInstance(it).getConnectionState().collect(
            DeviceMergerWifiCollector(
              this@DeviceMerger,
              force,
            )
          )
        } ?: BdUtils.logError(
          TAG,
          "Context is null. Cannot check device duplication."
        )
      }
    }
  }

  fun getAppVersion(): String =
    try {
      // A null context, a failed lookup or a null versionName all end in the fallback, because the
      // elvis throws NameNotFoundException, which is caught below.
      context?.packageManager
        ?.getPackageInfo(context?.packageName ?: "", 0)
        ?.versionName
        ?: throw PackageManager.NameNotFoundException()
    } catch (nnfe: PackageManager.NameNotFoundException) {
      BdUtils.logError(TAG, nnfe.toString())
      FALLBACK_APP_VERSION
    }

  fun isRequestSent(): Boolean =
    prefs?.getBoolean(PREF_DUPLICATION_REQUEST_SENT, false) ?: false

  fun isRetryOn(): Boolean =
    prefs?.getBoolean(PREF_DUPLICATION_RETRY_ON, false) ?: false

  /**
   * The fields map to the JSON keys url, enabled, subscription_bundles, retry (minutes) and
   * periodic_check (hours). saveToCache writes the same keys that parse reads.
   */
  data class DeviceMergerSettings(
    val url: String,
    val enabled: Boolean,
    val bundles: List<String>,
    val retryInMinutes: Long,
    val periodicCheckHours: Long
  ) {

    fun saveToCache() {
      val config = JSONObject().apply {
        put("url", url)
        put("enabled", enabled)

        val bundlesArray = JSONArray()
        for (bundle in this@DeviceMergerSettings.bundles) {
          bundlesArray.put(bundle)
        }
        put("subscription_bundles", bundlesArray)
        put("retry", retryInMinutes)
        put("periodic_check", periodicCheckHours)
      }
      // Stored through the singleton's preferences, so it is dropped before start.
      getInstance().writeDuplicationSettings(config.toString())
    }

    override fun toString(): String =
      "Settings(" +
        "url=" + url +
        ", enabled=" + enabled +
        ", bundles=" + bundles +
        ", retryInMinutes=" + retryInMinutes +
        ", periodicCheckHours=" + periodicCheckHours +
        ")"

    companion object {

      /**
       * 86,400,000 milliseconds.
       */
      private val ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1L)

      fun loadFromCache(): DeviceMergerSettings? =
        try {
          parse(JSONObject(getInstance().getDuplicationSettings()))
        } catch (exc: JSONException) {
          BdUtils.logError(
            TAG,
            "Error parsing cached settings JSON: ${exc.message}. Aborting..."
          )
          null
        }

      /**
       * Throws JSONException when any key is missing or has the wrong type, which performMerge and
       * loadFromCache catch.
       */
      fun parse(json: JSONObject): DeviceMergerSettings =
        DeviceMergerSettings(
          url = json.getString("url"),
          enabled = json.getBoolean("enabled"),
          bundles = json.getJSONArray("subscription_bundles").toStringList(),
          retryInMinutes = json.getLong("retry"),
          periodicCheckHours = json.getLong("periodic_check")
        )

      fun isCacheExpired(): Boolean =
        DateTimeUtils.currentTimeMillis() - getInstance().readLastDefaultsRequest() > ONE_DAY_MILLIS

      fun clearCache() {
        // Removes nothing; it records the current time as the last fetch.
        getInstance().writeDefaultsRequestTime()
      }
    }
  }

  companion object {
    private const val FALLBACK_APP_VERSION = "1.0_default_version"
    private const val APP_SETTINGS_ENDPOINT = "connect/default_app_settings"
    private const val APP_SETTINGS_ACTION = "getDefaults"
    private const val APP_ID = "com.lantavia.devicededuplication"

    private const val TAG = "DeviceMerger"

    private const val DEFAULT_SETTINGS_RETRY_DEDUPLICATE_TAG =
      "com.lantavia.connect.duplication.request.retry"

    @SuppressLint("StaticFieldLeak")
    private var sInstance: DeviceMerger? = null

    private const val PREF_DUPLICATION_DEVICE_SETTINGS =
      "PREF_DUPLICATION_DEVICE_SETTINGS"
    private const val PREF_DUPLICATION_REQUEST_SENT =
      "PREF_IS_DUPLICATION_REQUEST_SENT"
    private const val PREF_LAST_BSSID = "PREF_LAST_BSSID"
    private const val PREF_LAST_REQUEST_DEVICE_SETTINGS =
      "PREF_DUPLICATE_GET_DEFAULTS_LAST_REQUEST"
    private const val PREF_DUPLICATION_RETRY_ON = "PREF_IS_RETRY_ON"

    /**
     * Creates the instance on first use, which also registers it on EventBus through init.
     */
    @JvmStatic
    fun getInstance(): DeviceMerger =
      sInstance
        ?: DeviceMerger().also { setInstance(it) }

    private fun setInstance(sInstance: DeviceMerger?) {
      DeviceMerger.sInstance = sInstance
    }

    @JvmStatic
    fun start(context: Context, appId: String) {
      val merger = getInstance()
      merger.setContext(context)
      merger.appId = appId
      merger.prefs = context.getSharedPreferences(
        "bd.device.merger",
        Context.MODE_PRIVATE
      )
    }

    /**
     * True as soon as getInstance has run, even if start never did.
     */
    fun isInitialized(): Boolean = sInstance != null
  }
}
