/*
 * Singleton that checks each app's subscription with the server and exposes the stored license
 * fields. initialize must run before getInstance. A check goes from checkSubscription* to
 * checkAppSubscription, which either answers from fresh stored data or starts a CheckTask. That
 * task calls requestSubscriptionCheck off the main thread. requestSubscriptionCheck maps the
 * response to a result code, saves it through LicenseStore, pings on status changes and may notify
 * listeners. Whether listeners hear a result is controlled by the per-app checkFlags. EventBus
 * logout and invalid-credentials events wipe the stored licenses and stop the periodic check.
 */
package com.bd.android.connect.subscriptions;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTimeUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import messaging.NotificationHelper;

import app.connect.ConnectHelper;
import app.connect.LoginManager;
import app.connect.PdiBuilder;
import connect.events.DeviceSyncClient;
import events.InvalidCredentialsEvent;
import events.LogoutEvent;
import app.network.HttpClient;
import app.network.HttpResponse;
import app.ping.ConnectPing;
import app.resources3.ResourceIds;
import app.storage.BdUtils;
import app.storage.ReportedException;

import com.bd.android.connect.ConnectSettings;
import com.bd.android.connect.devicemerge.DeviceMerger;
import com.bd.android.shared.scheduler.TaskScheduler;

public class SubscriptionManager {

    /**
     * Set once by initialize. getInstance throws until then.
     */
    private static SubscriptionManager instance;
    private final String productName;
    private LicenseStore store = null;
    private SubscriptionReceiver eventReceiver = null;
    private Context context = null;
    private final String clientId;

    /**
     * Changed only inside synchronized methods, which all lock this manager.
     */
    private Set<SubscriptionListener> listeners = null;
    /**
     * When an app's flag is TRUE, the next result is passed to listeners and the flag is reset to
     * FALSE, so each setCheckFlag(true, ...) causes at most one notification.
     */
    private ConcurrentMap<String, Boolean> checkFlags = null;
    /**
     * Replaced on every registerApp call with a filter for the partner id and the app being
     * registered.
     */
    private IntentFilter intentFilter = null;

    /**
     * Later calls are ignored, even with a different clientId.
     */
    public static void initialize(Context context, String clientId) {

        if (instance == null) {
            instance = new SubscriptionManager(context, clientId);
        }
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Uses the absolute difference, so a clock moved backwards also counts as overdue. Example: a
     * check 21 hours ago gives 75,600,000 ms, which is more than 72,000,000, so it is overdue. A
     * never-checked app (0) is always overdue.
     */
    private boolean isCheckOverdue(String appId) {
        long now = DateTimeUtils.currentTimeMillis();
        long lastCheckTime = store.getLastCheckTime(appId);
        boolean overdue = Math.abs(now - lastCheckTime) > TimeUnit.HOURS.toMillis(20);
        return overdue;
    }

    /**
     * Pings only on a real change. Going from 2004 to 2000 sends a ping; 2000 to 2000 does not.
     */
    private void notifyStatusChange(int oldRes, int res, String appId) {
        BdUtils.logInfo(ConnectPing.class.getSimpleName(), "oldRes " + oldRes + " res " + res);
        if (oldRes == res) {
            return;
        }
        ConnectPing.sendPingNoCallback(context, appId);
    }

    /**
     * Repeats the check action every 20 hours (72000 s) with a 10-hour (36000 s) window.
     */
    private void scheduleCheck() {
        TaskScheduler.getInstance(context).schedulePeriodic(
                0,
                "com.bd.connect.subscription.action.CHECK_SUBSCRIPTION",
                null,
                TimeUnit.HOURS.toSeconds(20),
                TimeUnit.HOURS.toSeconds(10),
                true,
                false);
    }

    /**
     * Empty ids are skipped because registerApp throws on them.
     */
    private void registerAllApps() {
        Set<String> appIds = store.getProductIds();
        for (String appId : appIds) {
            if (TextUtils.isEmpty(appId)) {
                continue;
            }

            registerApp(appId);
        }
    }

    /**
     * Adds the app to the stored product ids and re-registers the receiver with a filter for this
     * app. Unregistering first keeps the receiver from being registered twice.
     */
    private void registerApp(String appId) {
        if(TextUtils.isEmpty(appId))
            throw new ReportedException("setEventReceiver - appId cannot be null or empty");
        intentFilter = NotificationHelper.INSTANCE.createIntentFilter(LoginManager.getInstance().getPartnerId(), appId);
        Set<String> apps = store.getProductIds();
        apps.add(appId);
        apps.remove("");
        store.setProductIds(apps);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(eventReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(eventReceiver, intentFilter);
    }

    /**
     * Null entries in the listener set are skipped.
     */
    private synchronized void notifyListeners(String appId, int result) {
        for (SubscriptionListener listener : listeners) {
            if (listener != null) {
                listener.onStatusChanged(result, appId);
            }
        }
    }

    /**
     * Without forceUpdate, the network is skipped when the last check is under 20 hours old, the
     * next check time has not passed and remaining days are positive. Example: a check 5 hours
     * ago, a future next check time and 10 days left gives the callback 2000 and sends no request.
     * getRemainingDays returns MIN_VALUE for a stored error reason, which forces a request.
     */
    private void checkAppSubscription(boolean forceUpdate, final String serviceId, final CheckCallback callback, String appId, final boolean reply) {
        registerApp(appId);

        boolean shouldUpdate = forceUpdate;

        if (!shouldUpdate) {

            // This is in seconds, so getNextCheckTime is compared as epoch seconds.
            long now = Calendar.getInstance().getTimeInMillis() / 1000;
            shouldUpdate = isCheckOverdue(appId) || (getNextCheckTime(appId) < now);

            if (shouldUpdate == false
                    && getRemainingDays(appId) > 0) { 
                // With reply true, listeners are told and the flag is left as it is. Otherwise
                // they are told only if the flag was set, and the flag is then cleared.
                if (Boolean.TRUE.equals(checkFlags.get(appId)) || reply) {
                    if (reply == false) {
                        checkFlags.put(appId, Boolean.FALSE);
                    }
                    notifyListeners(appId, 2000);
                }
                if (callback != null) {
                    callback.onResult(2000);
                }
                refreshDeviceMerge(appId);
                return;
            }
        }
        new CheckTask(callback, appId, serviceId, reply).execute();
    }

    /**
     * Runs the device merge only when the license carries an account id.
     */
    private void refreshDeviceMerge(String appId) {
        if (getAccountId(appId) == null) {
            return;
        }
        DeviceMerger.getInstance().check(false);
    }

    /**
     * For each known app, removes its data, check time and reason, resets the cached license
     * through updateFrom(null) and tells listeners 2002. The product id set itself is kept.
     */
    private void invalidateAll() {
        Set<String> appIds = new HashSet<String>(store.getProductIds());
        for (String appId : appIds) {
            store.saveLicenseData(appId, null);
            notifyListeners(appId, 2002);
        }
    }

    /**
     * Drops all listeners and also wipes the product ids along with the rest of the preferences
     * file.
     */
    private void reset() {
        if (!listeners.isEmpty()) {
            listeners.clear();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(eventReceiver);
        store.clearAll();
    }

    /**
     * Returns null when there is no unique device id, so the sync is then sent with a null body.
     */
    private JSONObject buildRequestBody(String appId) {
        String deviceId = ConnectHelper.getUniqueIdOrNull();
        if (deviceId == null) {
            return null;
        }
        JSONObject dataObj = null;
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("device_id", deviceId);
            obj.putOpt("app_id", appId);
            dataObj = obj;
        } catch (JSONException e) {
        }
        return dataObj;
    }

    /**
     * The thrown exception carries the account-ready state to help diagnose calls made too early.
     */
    public static SubscriptionManager getInstance() {
        if (instance == null) {
            throw new ReportedException("Subscription Manager not initialized. Please call initialize(...) as early as possible in the lifetime of the Application.").report(
                    "loggedIn = " + ConnectHelper.isAccountReady()
            );
        }
        return instance;
    }

    public long getExpiryTime(String appId) {
        return store.getLicense2(appId).getLastUpdate();
    }

    public String getLicenseKey(String appId) {
        return store.getLicense2(appId).getLifeCycle();
    }

    public String getProductName(String appId) {
        return store.getLicense2(appId).getPlanName();
    }

    public String getServiceId(String appId) {
        return store.getLicense2(appId).getServiceId();
    }

    public int getStatusCode(String appId) {
        return store.getLicense2(appId).getSlots();
    }

    /**
     * Gives a token only when the last stored reason is 2000 and the license has app params.
     */
    public String getToken(String appId) {
        int reason = store.getStatusReason(appId);
        if (2000 == reason && hasLicense(appId)) {
            return store.getLicense2(appId).getAppParams().token;
        }
        return null;
    }

    /**
     * A MIN_VALUE stored value is reported as 2002.
     */
    public int getReasonCode(String appId) {
        int reason = store.getLicense2(appId).getDeviceLimit();
        if (reason == Integer.MIN_VALUE) {
            return 2002;
        } else {
            return reason;
        }
    }

    public String getLicenseType(String appId) {
        return store.getLicense2(appId).getType();
    }

    public Boolean hasLicense(String appId) {
        return store.getLicense2(appId).getAppParams() != null;
    }

    /**
     * Adds a listener at most once, since listeners is a set, and re-registers the receiver for
     * every stored app on each call.
     */
    public synchronized void addListener(SubscriptionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        registerAllApps();
    }

    public void setCheckFlag(boolean flag, String appId) {
        checkFlags.put(appId, flag);
    }

    /**
     * Makes a blocking network call, so it is run from CheckTask.doInBackground. It returns -158
     * when there is no PDI, no response or no JSON body, returns the HTTP code when it is not 200,
     * and otherwise returns 2000 to 2003.
     */
    public int requestSubscriptionCheck(String appId, String serviceId) {
        JSONObject pdi = PdiBuilder.getSpecificPdi(appId);
        // -158 is returned whenever no usable answer could be obtained
        if (pdi == null) {
            return -158;
        }
        BdUtils.logInfo("SubscriptionManager", "ACUM FAC REQUEST DE CHECK_SUBSCRIPTION");
        // An explicit serviceId takes priority over the one in ConnectSettings. If both are empty,
        // service_id is left out of the body.
        String serviceIdToSend = TextUtils.isEmpty(serviceId) ? ConnectSettings.INSTANCE.getServiceId() : serviceId;
        JSONObject body = new JSONObject();
        try {
            body.put("format", "v4");
        } catch (JSONException e) {
            if (BdUtils.DEBUG) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(serviceIdToSend)) {
            try {
                body.put("service_id", serviceIdToSend);
            } catch (JSONException e) {
                if (BdUtils.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
        HttpResponse response = new HttpClient().post("connect/subscription", "check", body, pdi);
        if (response == null) {
            return -158;
        }
        int code = response.getStatusCode();
        if (code != HttpURLConnection.HTTP_OK) {
            return code;
        }
        JSONObject data = response.getJsonBody();

        if (data == null) {
            return -158;
        }

        // Reached only with a parsed 200 response. It reschedules the periodic check, records the
        // check time, clears the stored service id when an explicit one was sent, and syncs the
        // device.
        scheduleCheck();
        store.setLastCheckTime(appId);
        if (!TextUtils.isEmpty(serviceId)) {
            ConnectSettings.INSTANCE.clearServiceId();
        }
        new DeviceSyncClient(context).sync(clientId, LoginManager.getInstance().getAppId(), buildRequestBody(appId), null);
        int result;
        // Read before anything is stored so that notifyStatusChange compares the old reason with
        // the new one.
        int oldRes = store.getStatusReason(appId);
        // Status 0 saves the whole response. Any other status keeps the old license data and only
        // merges server_time into it when that value is nonzero.
        if (data.optInt("status", -1) == 0) {
            result = 2000;
            store.saveLicenseData(appId, data.toString());
        } else {
            String reason = data.optString("reason");
            long serverTime = data.optLong("server_time");
            if (serverTime != 0) {
                store.setServerTime(appId, serverTime);
            }
            // Example: "NO_AVAILABLE_SLOTS" gives 2003. An unknown or missing reason (optString
            // gives "") gives 2001.
            switch (reason) {
                case "NO_SUBSCRIPTION":
                    result = 2002;
                    break;
                case "DEVICE_QUOTA_EXCEEDED":
                case "NO_AVAILABLE_SLOTS":
                    result = 2003;
                    break;
                default:
                    result = 2001;
                    break;
            }
        }

        // A 2001 result is not stored, pinged or sent to listeners, so the earlier reason stays in
        // place.
        if (result != 2001) {
            notifyStatusChange(oldRes, result, appId);
            store.setStatusReason(appId, result);
            if (Boolean.TRUE.equals(checkFlags.get(appId))) {
                checkFlags.put(appId, Boolean.FALSE);
                notifyListeners(appId, result);
            }
        }
        return result;
    }

    public synchronized void removeListener(SubscriptionListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void checkSubscription(boolean forceUpdate, CheckCallback callback, String appId) {
        checkSubscriptionInternal(forceUpdate, null, callback, appId, false);
    }

    public void checkSubscriptionForService(boolean forceUpdate, String serviceId, CheckCallback callback, String appId) {
        checkSubscriptionInternal(forceUpdate, serviceId, callback, appId, false);
    }

    /**
     * An empty appId checks every stored product id in turn, so the callback may be called once
     * for each app.
     */
    public void checkSubscriptionInternal(boolean forceUpdate, String serviceId, CheckCallback callback, String appId, boolean reply) {
        if (TextUtils.isEmpty(appId)) {
            Set<String> productsIds = store.getProductIds();
            for (String id : productsIds) {
                if (TextUtils.isEmpty(id)) {
                    continue;
                }
                checkAppSubscription(forceUpdate, serviceId, callback, id, reply);
            }
        } else {
            checkAppSubscription(forceUpdate, serviceId, callback, appId, reply);
        }
    }

    public int getStatus(String appId) {
        return store.getLicense2(appId).getStatus();
    }

    public Set<String> getAppIds() {
        return store.getProductIds();
    }

    public Boolean isAutoRenewal(String appId) {
        Subscription.Metadata metadata = store.getLicense2(appId).getMetadata();
        if (metadata == null) {
            return null;
        }
        return metadata.autoRenew;
    }

    /**
     * Returns MIN_VALUE when the license has no metadata.
     */
    public int getSeats(String appId) {
        if (store.getLicense2(appId).getMetadata() == null) {
            return Integer.MIN_VALUE;
        }
        return store.getLicense2(appId).getMetadata().billingCycle;
    }

    /**
     * Returns MIN_VALUE, widened to long, when the license has no metadata.
     */
    public long getMaxDevices(String appId) {
        if (store.getLicense2(appId).getMetadata() == null) {
            return Integer.MIN_VALUE;
        }
        return store.getLicense2(appId).getMetadata().billingDate;
    }

    /**
     * Leaves listeners and product ids in place, unlike onLogout.
     */
    @Subscribe
    public void onInvalidCredentials(InvalidCredentialsEvent event) {
        BdUtils.logInfo("EVENTBUS", "SubscriptionManager received Invalid Credentials event");
        invalidateAll();
        TaskScheduler.getInstance(context).cancelPeriodicTask("com.bd.connect.subscription.action.CHECK_SUBSCRIPTION");
        LocalBroadcastManager.getInstance(context).unregisterReceiver(eventReceiver);
    }

    /**
     * Besides invalidating licenses, it clears the stored service id, and reset then removes
     * listeners and the whole preferences file.
     */
    @Subscribe
    public void onLogout(LogoutEvent event) {
        BdUtils.logInfo("EVENTBUS", "SubscriptionManager received Logout event");
        TaskScheduler.getInstance(context).cancelPeriodicTask("com.bd.connect.subscription.action.CHECK_SUBSCRIPTION");
        invalidateAll();
        ConnectSettings.INSTANCE.clearServiceId();
        reset();
    }

    public String getPlanName(String appId) {
        return store.getLicense2(appId).getBundleFriendlyName();
    }

    public String getAccountId(String appId) {
        return store.getLicense2(appId).getBundleId();
    }

    public String getActivationCode(String appId) {
        return store.getLicense2(appId).getCommercialId();
    }

    public int getPeriod(String appId) {
        return store.getLicense2(appId).getCountable();
    }

    /**
     * Positive days are hidden as MIN_VALUE when the stored reason is neither 2000 nor 2004.
     * Example: 15 days with reason 2003 gives MIN_VALUE; with reason 2000 it gives 15. Zero or
     * negative days are returned unchanged.
     */
    public int getRemainingDays(String appId) {
        int remainingDays = store.getLicense2(appId).getRemainingDays();
        int resCode = store.getStatusReason(appId); // check for error code

        return ((remainingDays > 0) && resCode != 2000
                && resCode != 2004) ? Integer.MIN_VALUE : remainingDays;
    }

    public int getSubscriptionLevel(String appId) {
        return store.getLicense2(appId).getValidityDays();
    }

    public long getNextCheckTime(String appId) {
        return store.getLicense2(appId).getEndDate();
    }

    /**
     * The stored expiry is in seconds and is turned into milliseconds for Date.
     */
    public Date getExpiryDate(String appId) {
        return new Date(TimeUnit.SECONDS.toMillis(store.getLicense2(appId).getExpiryTime()));
    }

    public List<String> getFeatures(String appId) {
        return store.getLicense2(appId).getFeatures();
    }

    public void checkServiceSubscription(boolean forceUpdate, String serviceId, CheckCallback callback, String appId) {
        checkSubscriptionForService(forceUpdate, serviceId, callback, appId);
    }

    public String getBundleId(String appId) {
        return store.getLicense2(appId).getBundleId();
    }

    public String getBundleName(String appId) {
        return store.getLicense2(appId).getBundleFriendlyName();
    }

    public String getType(String appId) {
        return store.getLicense2(appId).getType();
    }

    public String getLifecycle(String appId) {
        return store.getLicense2(appId).getLifeCycle();
    }

    public String getCommercialId(String appId) {
        return store.getLicense2(appId).getCommercialId();
    }

    public int getActiveSlots(String appId) {
        return store.getLicense2(appId).getActiveSlots();
    }

    public int getTotalSlots(String appId) {
        return store.getLicense2(appId).getSlots();
    }

    public int getCountable(String appId) {
        return store.getLicense2(appId).getCountable();
    }

    public int getTotalDevices(String appId) {
        return store.getLicense2(appId).getDeviceLimit();
    }

    public int getDaysLeft(String appId) {
        return getRemainingDays(appId);
    }

    public int getDaysTotal(String appId) {
        return store.getLicense2(appId).getValidityDays();
    }

    public long getEndDate(String appId) {
        return store.getLicense2(appId).getEndDate();
    }

    public long getLastUpdate(String appId) {
        return store.getLicense2(appId).getLastUpdate();
    }

    /**
     * The subscription level from the app params, or null when the license has none.
     */
    public String getAppParams(String appId) {
        Subscription.AppParams2 appParams = store.getLicense2(appId).getAppParams();
        return appParams == null ? null : appParams.level;
    }

    /**
     * Whether the license names a subscription level in its app params.
     */
    public boolean hasSubsLevel(String appId) {
        return getAppParams(appId) != null;
    }

    public int getMetadataFirst(String appId) {
        return getSeats(appId);
    }

    public long getMetadataSecond(String appId) {
        return getMaxDevices(appId);
    }

    public Boolean getMetadataThird(String appId) {
        return isAutoRenewal(appId);
    }

    /**
     * Runs requestSubscriptionCheck in the background and delivers the result on the main thread.
     */
    class CheckTask extends AsyncTask<Void, Void, Integer> {

        private final CheckCallback callback;
        private final String appId;
        private final String serviceId;
        private final boolean reportResult;

        CheckTask(CheckCallback callback, String appId, String serviceId, boolean reportResult) {
            this.callback = callback;
            this.appId = appId;
            this.serviceId = serviceId;
            this.reportResult = reportResult;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return requestSubscriptionCheck(appId, serviceId);
        }

        /**
         * The callback always gets the result, listeners only when reportResult is set, and the
         * device merge refresh runs last.
         */
        @Override
        protected void onPostExecute(Integer result) {
            if (callback != null) {
                callback.onResult(result);
            }
            if (reportResult) {
                dispatchResult(SubscriptionManager.this, appId, result);
            }
            handleCheckDone(SubscriptionManager.this, appId);
        }
    }

    private SubscriptionManager(Context context, String clientId) {
        this.context = context.getApplicationContext();
        this.clientId = clientId;
        if (listeners == null) {
            listeners = new HashSet<>();
        }

        if (checkFlags == null) {
            checkFlags = new ConcurrentHashMap<>();
        }

        ConnectSettings.INSTANCE.init(context);

        if (store == null) {
            store = new LicenseStore(context);
        }
        if (eventReceiver == null) {
            eventReceiver = new SubscriptionReceiver();
            intentFilter = new IntentFilter("com.lantavia.fcm.intent.RECEIVE");
            registerAllApps();
        }
        productName = context.getString(ResourceIds.productName);
        EventBus.getDefault().register(this);
    }

    public interface SubscriptionListener {
        void onStatusChanged(int result, String appId);
    }

    public interface CheckCallback {
        void onResult(int result);
    }

    /**
     * Static entry point that lets CheckTask notify listeners.
     */
    static void dispatchResult(SubscriptionManager instance, String appId, int result) {
        instance.notifyListeners(appId, result);
    }

    /**
     * Static entry point that lets CheckTask run the device merge refresh after a check.
     */
    static void handleCheckDone(SubscriptionManager instance, String appId) {
        instance.refreshDeviceMerge(appId);
    }

}
