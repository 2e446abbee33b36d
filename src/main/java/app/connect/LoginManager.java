/*
 * Runs a single account session against a remote connect service: signing in, attaching this app
 * and device to the account, caching the account's details and signing out. Sign-in takes one of
 * three routes: a bootstrap token, a management token with optional redirect data, or a username
 * and password. All three feed the same chain. connectUser saves a temporary token, connectApp
 * registers the device, reportAppState or onAppConnected follows, and fetchUserInfo persists
 * profile data and can post a LoginEvent. Network work runs in LoginTask and LogoutTask on
 * background threads, and each path returns an integer code: 200 for success, otherwise an HTTP
 * status or a negative local code. State is shared through ConnectPrefs and ConnectSettings, and
 * EventBus handlers start or stop the broadcast receiver and pings. init must run before
 * getInstance.
 */
package app.connect;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bd.android.connect.ConnectSettings;
import com.bd.android.connect.devicemerge.DeviceMerger;
import com.bd.android.connect.push.FcmManager;
import com.bd.android.connect.subscriptions.SubscriptionManager;
import com.google.gson.Gson;

import connect.events.DeviceSyncClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import events.InvalidCredentialsEvent;
import events.LoginEvent;
import events.LogoutEvent;

import messaging.NotificationHelper;

import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.network.HttpClient;
import app.network.HttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ping.ConnectPing;

import userprofile.UserProfile;

import crash.CrashReporter;

import app.resources3.ResourceIds;

import app.storage.BdUtils;
import app.storage.ReportedException;

public class LoginManager {

    /**
     * Log tag passed to the logging calls in buildDevicePayload and removeFromSubscriptions.
     */
    private static final String TAG = "f";
    private final String appId;
    private final String partnerId;
    private final String partnerKey;
    /**
     * Created once by init; any later init calls are ignored, whatever arguments they carry.
     */
    private static LoginManager instance;
    /**
     * Persistent holder for tokens, device id and cached account data; fetched only after
     * ConnectPrefs.init has run in the constructor.
     */
    private ConnectPrefs store;
    /**
     * Cleared at the start of retrieveBootstrap and loginWithPassword; loginWithPassword reads it
     * to choose between codes 2000 and 3000 for an authorization error.
     */
    private boolean authFailed;
    private int attempts = 0;
    /**
     * When non-null, every request method passes it to HttpClient.setBaseUrl; when null the client
     * keeps its default base URL.
     */
    private String authToken;
    /**
     * The application context is kept, not the caller's, so this long-lived singleton does not
     * hold on to an Activity.
     */
    private Context appContext;
    private CrashReporter authState;
    /**
     * Registered with LocalBroadcastManager in onLogin and unregistered in onLogout and
     * onInvalidCredentials.
     */
    private ConnectAccountReceiver receiver;

    /**
     * Receives LoginTask's result code from onPostExecute, which AsyncTask runs on the main
     * thread.
     */
    public interface LoginCallback {
        void onResult(int result);
    }

    /**
     * Receives LogoutTask's result code on the main thread, with 200 meaning the device is treated
     * as logged out.
     */
    public interface LogoutCallback {
        void onResult(int result);
    }

    /**
     * Setup order matters: ConnectPrefs.init precedes getInstance, and EventBus registration
     * precedes the LoginEvent post below, so this object's own onLogin receives that event. When
     * an account is already ready, the session is restored without a network login.
     */
    private LoginManager(Context context, String appId, String partnerId, String partnerKey) {
        this.appContext = context.getApplicationContext();
        this.appId = appId;
        this.partnerId = partnerId;
        this.partnerKey = partnerKey;
        ConnectPrefs.init(context);
        store = ConnectPrefs.getInstance();
        ConnectSettings.INSTANCE.init(context);
        receiver = new ConnectAccountReceiver();
        DeviceMerger.start(context, appId);
        FcmManager.init(context);
        EventBus.getDefault().register(this);

        if (ConnectHelper.isAccountReady()) {
            EventBus.getDefault().post(new LoginEvent());
            if(SubscriptionManager.isInitialized()) {
                DeviceMerger.getInstance().check(false);
            }

            // A stored app id that differs from this one, or is missing, means the account was
            // connected by another app; connect_app is re-run off the main thread because it does
            // network I/O, with postEvent false because a LoginEvent was just posted.
            if (!appId.equals(ConnectSettings.INSTANCE.getAppId())) {
                new Thread( () -> connectApp(false)).start();
            }
        }
    }

    /**
     * Not guarded by any lock; only the first call builds the instance.
     */
    public static void init (Context context, String appId, String partnerId, String partnerKey) {
        if (instance == null) {
            instance = new LoginManager(context, appId, partnerId, partnerKey);
        }
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Registers the management device (skipped when partnerKey is null) and ignores that call's
     * outcome; the returned code is fetchUserInfo's. Only a 200 stores the app id in
     * ConnectSettings, which the constructor compares on the next start, and only then is a
     * LoginEvent posted if requested.
     */
    private int onAppConnected(boolean postEvent) {
        DeviceSyncClient client = new DeviceSyncClient(appContext);
        JSONObject device = buildMgmtPayload();

        if ((device != null) && (partnerKey != null)) {
            client.register(partnerKey, appId, device, null);
        }
        int resultCode = fetchUserInfo();
        if (resultCode == 200) {
            ConnectSettings.INSTANCE.setAppId(appId);
            if (postEvent) {
                EventBus.getDefault().post(new LoginEvent());
            }
        }

        return resultCode;
    }

    /**
     * Used by loginWithPassword once the password endpoint hands back a management token; no
     * redirect, verifier or type is sent.
     */
    private int loginWithToken(String mgmtAppToken) {
        return login(mgmtAppToken, null, null, null);
    }

    /**
     * The returned code comes from the last step that ran, so 200 means connectUser and the whole
     * app-connection chain after it succeeded; any earlier failure code is returned unchanged.
     */
    private int login(String mgmtAppToken, String returnUrl, String verifier, String type) {
        int resultCode = connectUser(mgmtAppToken, returnUrl, verifier, type);
        if (resultCode == 200){
            // connectUser saved the new token in a temporary slot; it becomes the active user
            // token only after that call returned 200.
            store.setUserToken(store.getNewContextTempUserToken());
            // Non-management apps always run connect_app. Management apps run it only for the
            // com.lantavia partner; any other partner skips straight to device registration and
            // user info.
            if (ConnectSettings.INSTANCE.isManagementApp()) {
                if ("com.lantavia".equals(partnerId)) {
                    resultCode = connectApp(true);
                } else {
                    resultCode = onAppConnected(true);
                }
            } else {
                resultCode = connectApp(true);
            }
        }
        return resultCode;
    }

    /**
     * Exchanges a bootstrap token. Returns -4004 when no app id is configured, -4005 when the
     * bootstrap names a different app, 32004 when no user_token came back, a non-200 HTTP status
     * as is, and -150 when no response arrived. On a matching app it stores the user token and
     * continues with connectApp(true).
     */
    private int retrieveBootstrap(String retrieveToken) {
        if (appId == null) {
            return -4004;
        }

        authFailed = false;
        HttpClient httpClient = new HttpClient();
        if (authToken != null) {
            httpClient.setBaseUrl(authToken);
        }

        JSONObject payload = new JSONObject();

        try {
            payload.putOpt("bootstrap_token", retrieveToken);
        } catch (JSONException e) {
            return -164;
        }

        // This local shadows the appId field; comparisons below use this.appId for the configured
        // value.
        String appId = null;
        HttpResponse response = httpClient.request("connect/app_bootstrap", "retrieve", payload, null);
        if (response != null) {
            int status = response.getStatusCode();
            if (status == HttpURLConnection.HTTP_OK) {
                JSONObject result = response.getResult();
                if (result != null) {
                    // try to get user_token first
                    String user_token = result.optString("user_token", null);
                    if (user_token != null) {
                        if (!ConnectSettings.INSTANCE.isManagementApp()) {
                            ConnectSettings.INSTANCE.setServiceId(result.optString("service_id", null));
                            ConnectSettings.INSTANCE.setActivityId(result.optString("activity_id", ""));
                        }

                        // check bootstrap format version
                        String formatVersion = result.optString("format_version", "1.0");
                        // A format_version other than 1.0 or 2.0 leaves the local appId null,
                        // which ends in -4005.
                        switch (formatVersion) {
                            case "1.0":
                                appId = result.optString("app_id", null);
                                break;
                            case "2.0":
                                JSONArray apps = result.optJSONArray("apps");
                                if (apps != null) {
                                    // Stops at the first entry whose app_id matches; if none
                                    // matches, appId holds the last entry's value and fails the
                                    // check below. Example: apps [a, b] with configured id b
                                    // breaks at index 1; with configured id c it ends holding b
                                    // and returns -4005. Entries that are not objects are skipped
                                    // by the catch.
                                    for (int i = 0; i < apps.length(); i++) {
                                        try {
                                            JSONObject subobj = apps.getJSONObject(i);
                                            appId = subobj.optString("app_id", null);
                                            if ((appId != null) && (appId.equals(this.appId))) {
                                                break;
                                            }
                                        } catch (JSONException e) {
                                            // do nothing
                                        }
                                    }
                                }
                                break;
                        }

                        if ((appId != null) && (appId.equals(this.appId))) {
                            store.setUserToken(user_token);
                            return connectApp(true);
                        }

                        return -4005;
                    }

                    // A reply without user_token keeps the bootstrap token as a referral token
                    // instead of signing in.
                    store.setReferralToken(retrieveToken);
                    return 32004;
                }

                // HTTP 200 whose body gave no result object: the response's own error code is
                // returned.
                return response.getErrorCode();
            } else {
                return status;
            }

        }

        return -150;
    }

    /**
     * Throws ReportedException if init has not been called yet.
     */
    public static LoginManager getInstance() {
        if (instance != null)
            return instance;

        throw new ReportedException("Login Manager not initialized");
    }

    /**
     * Returns the first profile whose isActive is true, or null when none is active or the array
     * is empty.
     */
    private UserProfile findActiveProfile(UserProfile[] profiles) {
        for (UserProfile profile: profiles) {
            if (profile.isActive()) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Sends partner_user_token and partner_id to connect/login "connect". app_id is added only
     * when non-null (putOpt), redirect_url and verifier only when non-null, and type only when
     * non-empty. On success the returned user_token goes into the temporary slot that login
     * promotes.
     */
    private int connectUser(String mgmtToken, final String returnUrl, String verifier, String type) {
        HttpClient httpClient = new HttpClient();
        if (authToken != null)
            httpClient.setBaseUrl(authToken);

        JSONObject connection = new JSONObject();
        try {
            connection.put("partner_user_token", mgmtToken);
            connection.put("partner_id", partnerId);
            connection.putOpt("app_id", appId);
            if(returnUrl != null) {
                connection.put("redirect_url", returnUrl);
            }
            if(verifier != null) {
                connection.put("verifier", verifier);
            }
            if(!TextUtils.isEmpty(type)) {
                connection.put("type", type);
            }
        } catch (JSONException e) {
            return -162;
        }

        HttpResponse response = httpClient.request("connect/login", "connect", connection, null);

        if (response != null) {
            int status = response.getStatusCode();
            if (status == HttpURLConnection.HTTP_OK) {
                JSONObject result = response.getResult();
                if (result != null) {
                    String userToken = result.optString("user_token");
                    // optString returns an empty string when user_token is missing, so a missing
                    // or empty token both give -101.
                    if (!userToken.isEmpty()) {
                        store.setNewContextTempUserToken(userToken);
                        return 200;
                    }

                    return -101;
                }

                return response.getErrorCode();
            } else {
                return status;
            }

        }

        return -152;
    }

    public String getAppID() {
        return appId;
    }

    /**
     * Returns the fingerprint saved by fetchUserInfo, which is null until a user_info call has
     * succeeded.
     */
    public String getUserToken() {
        return store.getUserFingerprint();
    }

    /**
     * Fetches connect/user_info with extended authentication built for this app id and copies its
     * fields into the store. Along the way it makes a second, synchronous request through
     * fetchProfiles, whose result is ignored. Returns 200 once the fields are saved, the
     * response's error code or HTTP status otherwise, and -161 when no response arrived.
     */
    public int fetchUserInfo() {
        JSONObject payload = PdiBuilder.getSpecificPdi(appId);
        HttpClient httpClient = new HttpClient();
        if (authToken != null)
            httpClient.setBaseUrl(authToken);

        HttpResponse response = httpClient.request("connect/user_info", "getInfo", null, payload);

        if (response != null) {
            int status = response.getStatusCode();
            if (status == HttpURLConnection.HTTP_OK) {
                JSONObject result = response.getResult();
                if (result != null) {
                    store.updateAccountInfoTimestamp();
                    String fingerprint = result.optString("fingerprint", null);
                    store.setUserFingerprint(fingerprint);
                    String email = result.optString("email");
                    store.setConnectUserMail(email);
                    String firstName = result.optString("firstname");
                    String lastName = result.optString("lastname");
                    // With firstname "Ana" and lastname "Pop" this gives "Ana Pop"; a missing
                    // lastname yields "Ana " because optString returns an empty string. When
                    // firstname is empty the stored name is that empty string, and lastname is
                    // dropped.
                    String username = !TextUtils.isEmpty(firstName) ? firstName + " " + lastName : firstName;
                    store.setConnectUserName(username);
                    String type = result.optString("type", null);
                    store.setConnectAccountType(type);
                    String extId2 = result.optString("ext_id2", null);
                    store.setConnectExtId(extId2);
                    // optInt gives 0 when organization_level is absent or not numeric.
                    int organizationLevel = result.optInt("organization_level");
                    store.setOrganizationLevel(organizationLevel);
                    String organizationName = result.optString("organization_name", null);
                    store.setOrganizationName(organizationName);
                    String providerId = result.optString("provider_id", null);
                    store.setProviderId(providerId);
                    fetchProfiles();
                    JSONArray traits = result.optJSONArray("traits");
                    store.setUserTraits(traits != null ? traits.toString(): null);
                    JSONArray contexts = result.optJSONArray("groups");
                    // optString without a fallback returns an empty string, never null, which
                    // saveContexts relies on when it calls equals and isEmpty on these ids.
                    String currentContextId = result.optString("current_context_id");
                    String primaryContextId = result.optString("primary_context_id");
                    store.setCurrentContextId(currentContextId);
                    saveContexts(contexts, currentContextId, primaryContextId);
                    saveNewsletter(result);
                    saveCommercialContact(result);
                    saveCustomerContact(result);

                    return 200;
                }
                return response.getErrorCode();
            } else {
                return status;
            }
        }

        return -161;
    }

    /**
     * Reports the installed version and state 1 (connected) or 0 (disconnected) to
     * connect/app_mgmt. A status of "ok" with state true continues into onAppConnected; with state
     * false it returns 200. Any other status, or a missing response, gives -151, and a non-200
     * HTTP status is returned as is.
     */
    private int reportAppState(boolean state, boolean postEvent) {
        HttpClient httpClient = new HttpClient();
        if (authToken != null)
            httpClient.setBaseUrl(authToken);

        JSONObject payload = new JSONObject();
        JSONObject extAuth = PdiBuilder.getSpecificPdi(appId);

        try {
            payload.put("app_id", appId);
            payload.put("installed_version", BdUtils.getVersionName(appContext));
            payload.put("result", "OK");
            int appState = state ? 1 : 0;
            payload.put("state", appState);
        } catch (JSONException e) {
        }

        HttpResponse response = httpClient.request("connect/app_mgmt", "report_app_state", payload, extAuth);
        if (response != null) {
            int status = response.getStatusCode();
            if (status == HttpURLConnection.HTTP_OK) {
                JSONObject result = response.getResult();
                if (result == null) {
                    return response.getErrorCode();
                }
                String connectStatus = result.optString("status");
                if (TextUtils.equals(connectStatus, "ok")) {
                    if (state) { //connect_app, report_app_state, and then onAppConnected event
                        return onAppConnected(postEvent);
                    }
                    return 200;
                }
            } else {
                return status;
            }
        }

        return -151;
    }

    /**
     * Package-private so the constructor's background thread can call it. Sends the device
     * description, app id and the store's context id as user_token to connect/connect. A non-empty
     * device_id is saved first, then management apps go straight to onAppConnected while others
     * report state through reportAppState(true), which also ends in onAppConnected.
     */
    int connectApp(boolean postEvent) {
        HttpClient httpClient = new HttpClient();
        if (authToken != null)
            httpClient.setBaseUrl(authToken);

        JSONObject payload = buildDevicePayload(null);

        // buildDevicePayload returns null only when building its JSON failed.
        if (payload == null)
            return -4001;

        try {
            payload.put("app_id", appId);
            payload.put("user_token", store.getContextId());
        } catch (JSONException e) {
        }

        HttpResponse response = httpClient.request("connect/connect", "connect_app", payload, null);

        if (response != null) {
            int status = response.getStatusCode();
            if (status == HttpURLConnection.HTTP_OK) {
                JSONObject result = response.getResult();
                if (result == null) {
                    return response.getErrorCode();
                }
                String dev = result.optString("device_id");
                // A 200 reply without device_id falls through to -165, the same code used for a
                // missing response.
                if (!dev.isEmpty()) {
                    store.setDeviceId(dev);
                    //connect app and report_app_state
                    if (ConnectSettings.INSTANCE.isManagementApp()) {
                        return onAppConnected(postEvent);
                    } else {
                        return reportAppState(true, postEvent);
                    }
                }
            } else {
                return status;
            }

        }

        return -165;
    }

    /**
     * Bootstrap route: the token goes to retrieveBootstrap on a background thread.
     */
    public void loginAsync(String appToken, String type, LoginCallback callback) {
        new LoginTask(appToken, true, null, null, type, callback).execute();
    }

    public void logoutAsync(LogoutCallback callback) {
        new LogoutTask(callback, true).execute();
    }

    /**
     * Token route with optional redirect data; an empty token makes the task fall back to the
     * password route.
     */
    public void loginWithRedirect(String mgmtAppToken, String redirectUrl, String verifier, String type, LoginCallback callback) {
        new LoginTask(mgmtAppToken, false, redirectUrl, verifier, type, callback).execute();
    }

    /**
     * Same as loginWithRedirect with no redirect URL and no verifier.
     */
    public void connectAsync(String mgmtAppToken, String type, LoginCallback callback) {
        loginWithRedirect(mgmtAppToken, null, null, type, callback);
    }

    /**
     * Unregisters the management device, ignoring that result, and returns the code from
     * FcmManager's retry of pending unregistrations; LogoutTask continues only when that code is
     * 200.
     */
    int unregisterDevice() {
        DeviceSyncClient client = new DeviceSyncClient(appContext);
        JSONObject mgmt = buildMgmtPayload();
        if (mgmt != null) {
            client.unregister(partnerKey, appId, mgmt, null);
        }
        return FcmManager.requireInstance().retryPendingUnregistrations();
    }

    /**
     * Refetches only when an account is ready but the cached mail is empty or no fingerprint is
     * stored. The refetch runs on a new thread because it is a network call, and its result is
     * ignored.
     */
    void refreshUserInfoIfNeeded() {
        boolean ready = ConnectHelper.isAccountReady();
        String mail = store.getConnectUserMail();
        if (ready && (TextUtils.isEmpty(mail) || (store.getUserFingerprint() == null))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchUserInfo();
                }
            }).start();
        }
    }

    /**
     * Runs for every LoginEvent, including those this class posts from the constructor and
     * onAppConnected, and starts local broadcasts for this partner and app plus the scheduled
     * ping.
     */
    @Subscribe
    public void onLogin(LoginEvent e) {
        BdUtils.logInfo("EVENTBUS", "ConnectLoginManager received Login event");
        refreshUserInfoIfNeeded();
        IntentFilter intentFilter = NotificationHelper.INSTANCE.createIntentFilter(partnerId, appId);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(appContext);
        lbm.registerReceiver(receiver, intentFilter);
        ConnectPing.schedulePing(appContext);
    }

    /**
     * Local teardown only; the server logout has already happened in logout before this event is
     * posted.
     */
    @Subscribe
    public void onLogout(LogoutEvent e) {
        ConnectHelper.clearAccountData();
        ConnectSettings.INSTANCE.clearAll();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(appContext);
        lbm.unregisterReceiver(receiver);
        ConnectPing.cancelDailyPing(appContext);
    }

    /**
     * Same local teardown as onLogout, but reached without any server call, when another component
     * reports invalid credentials.
     */
    @Subscribe
    public void onInvalidCredentials(InvalidCredentialsEvent e) {
        BdUtils.logInfo("EVENTBUS", "ConnectLoginManager received Invalid Credentials event");
        ConnectHelper.clearAccountData();
        ConnectSettings.INSTANCE.clearAll();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(appContext);
        lbm.unregisterReceiver(receiver);
        ConnectPing.cancelDailyPing(appContext);
    }

    /**
     * getBoolean throws when invite_accepted is missing or not a boolean, so its presence is
     * required but a false value still passes. The role, group_type, group_id and group_label must
     * all be non-empty.
     */
    private boolean isValidContext(JSONObject context) {
        try {
            context.getBoolean("invite_accepted");
        } catch (JSONException e) {
            return false;
        }
        String role = context.optString("role");
        String groupType = context.optString("group_type");
        String groupId = context.optString("group_id");
        String groupLabel = context.optString("group_label");

        return !role.isEmpty() && !groupType.isEmpty() && !groupId.isEmpty() && !groupLabel.isEmpty();
    }

    /**
     * Keeps only valid contexts, marks the current one, and stores the list as a JSON string. A
     * null array, or a JSON failure, clears the stored groups. If the primary context was not
     * among those kept and its id is non-empty, a synthetic personal entry is appended. Example:
     * primary p1, current c2, only c2 valid gives [c2 current:true, p1 current:false personal].
     */
    private void saveContexts(JSONArray contexts, String currentContextId, String primaryContextId) {
        if (contexts == null) {
            store.setUserGroups(null);
            return;
        }

        try {
            JSONArray filteredContexts = new JSONArray();
            boolean primaryContextAdded = false;
            for (int i = 0; i < contexts.length(); ++i) {
                JSONObject context = (JSONObject) contexts.get(i);
                if (!isValidContext(context)) {
                    continue;
                }
                String contextId = context.optString("context_id");
                if (primaryContextId.equals(contextId)) {
                    primaryContextAdded = true;
                }
                // Writes the "current" flag into the server's own objects, which are then stored
                // as they are.
                context.put("current", contextId.equals(currentContextId));
                filteredContexts.put(context);
            }
            if (!primaryContextAdded && !primaryContextId.isEmpty()) {
                JSONObject primaryContext = new JSONObject();
                primaryContext.put("context_id", primaryContextId);
                primaryContext.put("current", currentContextId.equals(primaryContextId));
                primaryContext.put("group_type", "personal");
                primaryContext.put("invite_accepted", true);
                filteredContexts.put(primaryContext);
            }
            store.setUserGroups(filteredContexts.toString());
        } catch (JSONException e) {
            store.setUserGroups(null);
        }
    }

    /**
     * Only keys present in viaProduct are written; absent keys leave the stored preference
     * unchanged. A value that is not a boolean falls back to true.
     */
    private void saveNewsletter(JSONObject userInfo) {
        JSONObject newsletter = userInfo.optJSONObject("newsletter");
        if (newsletter == null) return;
        JSONObject viaProduct = newsletter.optJSONObject("viaProduct");
        if (viaProduct == null) return;
        if (viaProduct.has("receiveThreatsInsights")) {
            store.setNewsletterThreatsInsightsEnabled(viaProduct.optBoolean("receiveThreatsInsights", true));
        }
        if (viaProduct.has("receiveNews")) {
            store.setNewsletterNewsEnabled(viaProduct.optBoolean("receiveNews", true));
        }
        if (viaProduct.has("receiveOffers")) {
            store.setNewsletterOffersEnabled(viaProduct.optBoolean("receiveOffers", true));
        }
    }

    /**
     * Same has-then-store pattern: the website, phone and email fields are each saved only when
     * present in commercial_contact.
     */
    private void saveCommercialContact(JSONObject userInfo) {
        JSONObject commercialContact = userInfo.optJSONObject("commercial_contact");
        if (commercialContact == null) return;
        if (commercialContact.has("website")) {
            store.setCommercialContractWebsite(commercialContact.optString("website", null));
        }
        if (commercialContact.has("phone")) {
            store.setCommercialContractPhone(commercialContact.optString("phone", null));
        }
        if (commercialContact.has("email")) {
            store.setCommercialContractEmail(commercialContact.optString("email", null));
        }
    }

    /**
     * Only the website field of customer_contact is stored; a missing object leaves it unchanged.
     */
    private void saveCustomerContact(JSONObject userInfo) {
        JSONObject customerContact = userInfo.optJSONObject("customer_contact");
        if (customerContact == null) return;
        if (customerContact.has("website")) {
            store.setCustomerContactWebsite(customerContact.optString("website", null));
        }
    }

    /**
     * Fixed management identity: device id "mgmt" and app id formed from the partner id, for
     * example "com.lantavia" gives "com.lantavia.connect_mgmt". Null is returned only if JSON
     * building fails.
     */
    private JSONObject buildMgmtPayload() {
        JSONObject device;
        try {
            device = new JSONObject();
            device.putOpt("device_id", "mgmt");
            device.putOpt("app_id", partnerId + ".connect_mgmt");
        } catch (JSONException e) {
            device = null;
        }
        return device;
    }

    /**
     * The argument is not read. MAC, IMEI and Android id are each included only when non-empty, so
     * a device without them sends just name, type and OS. Returns null on a JSON failure, which
     * connectApp turns into -4001.
     */
    private JSONObject buildDevicePayload(String unused) {
        JSONObject payload = new JSONObject();
        try {

            JSONObject device = new JSONObject();
            device.put("device_name", store.getConnectDeviceName());

            JSONArray macs = new JSONArray();
            String mac = BdUtils.getMacAddress(appContext);
            if (!TextUtils.isEmpty(mac)) {
                // Locale.ENGLISH keeps the upper-casing independent of the device locale, for
                // example the Turkish dotted i.
                macs.put(mac.toUpperCase( Locale.ENGLISH ));
            }
            if (macs.length() > 0) {
                device.put("macs", macs);
            }
            JSONArray imeis = new JSONArray();
            String imei = BdUtils.getImei(appContext);
            if (!TextUtils.isEmpty(imei)) {
                imeis.put(imei);
            }
            if (imeis.length() > 0) {
                device.put("imeis", imeis);
            }
            String androidId = BdUtils.getAndroidId(appContext);
            if (!TextUtils.isEmpty(androidId)) {
                device.putOpt("androidid", androidId);
            }
            device.putOpt("device_type", BdUtils.getDeviceType(appContext));
            device.putOpt("device_os", "android");


            payload.putOpt("device", device);
        } catch (JSONException e) {
            BdUtils.logError(TAG, "Error creating device json for connect_app");
            payload = null;
        }
        return payload;
    }

    public String getAppId() {
        return appId;
    }

    public CrashReporter getAuthState() {
        return authState;
    }

    /**
     * Time recorded by updateAccountInfoTimestamp on the last successful fetchUserInfo.
     */
    public long getTimestamp() {
        return store.getAccountInfoTimestamp();
    }

    public String getPartnerId() {
        return partnerId;
    }

    /**
     * Background wrapper for the three sign-in routes. Its result code reaches the callback, and
     * account data is cleared when the code is not 200.
     */
    class LoginTask extends AsyncTask<Void, Void, Integer> {

        private String username = null;
        private String password = null;
        private boolean isLogin;
        /**
         * Holds the caller's token and shadows the manager's authToken field; the request methods
         * still use the manager's field for their base URL.
         */
        private String authToken;
        private String redirectUrl;
        private String verifier;
        private String type;
        private LoginCallback callback;

        LoginTask(String authToken, boolean isLogin, String redirectUrl, String verifier, String type, LoginCallback callback) {
            this.isLogin = isLogin;
            this.authToken = authToken;
            this.redirectUrl = redirectUrl;
            this.verifier = verifier;
            this.type = type;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Order of choice: isLogin selects bootstrap; otherwise a non-empty token selects
            // login; otherwise the password route runs with this task's username and password
            // fields.
            return isLogin ? retrieveBootstrap(authToken) : !TextUtils.isEmpty(authToken) ? login(authToken, redirectUrl, verifier, type) : loginWithPassword(username, password);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (callback != null) {
                callback.onResult(result);
            }
            if (result == 200) {
                if(!TextUtils.isEmpty(username)) {
                    store.setConnectUserMail(username);
                }
                BdUtils.logInfo("EVENTBUS", "ConnectLoginManager posted a Login event");
            } else {
                ConnectHelper.clearAccountData();
            }
        }
    }

    /**
     * Background logout. Its code, with 200 meaning the device is treated as logged out, is handed
     * to the callback on the main thread.
     */
    class LogoutTask extends AsyncTask<Void, Void, Integer> {
        private LogoutCallback callback;
        private boolean postEvent;

        LogoutTask(LogoutCallback callback, boolean postEvent) {
            this.callback = callback;
            this.postEvent = postEvent;
        }

        /**
         * Needs extended authentication that carries a device_id; get throws if the key is
         * missing, which ends the method. One request goes out for each non-empty subscribed app
         * id, reusing the same two objects with app_id overwritten each time. Outcomes are only
         * logged.
         */
        private void removeFromSubscriptions() {
            JSONObject mgmtExtAuth = PdiBuilder.getSpecificPdi(appId);

            if (mgmtExtAuth == null) {
                return;
            }

            Set<String> subscriptions = SubscriptionManager.getInstance().getAppIds();

            HttpClient httpClient = new HttpClient();
            if (authToken != null) {
                httpClient.setBaseUrl(authToken);
            }

            JSONObject connectDestination = new JSONObject();
            JSONObject payload = new JSONObject();
            try {
                connectDestination.put("device_id", mgmtExtAuth.get("device_id"));
            } catch (JSONException e) {
                return;
            }

            // This loop variable shadows the manager's appId field, so the requests target each
            // subscribed app, not this one.
            for (String appId : subscriptions) {
                if(TextUtils.isEmpty(appId)) {
                    continue;
                }

                try {
                    connectDestination.put("app_id", appId);
                    payload.put("connect_destination", connectDestination);
                } catch (JSONException e) {
                    continue;
                }

                HttpResponse response = httpClient.request("connect/subscription", "remove_device", payload, mgmtExtAuth);

                if ((response != null) && (response.getStatusCode() == HttpURLConnection.HTTP_OK)) {
                    JSONObject result = response.getResult();
                    if ((result != null) && (result.optInt("status", Integer.MIN_VALUE) == 0)) {
                        BdUtils.logWarning(TAG, "Device removed from subscriptions");
                    }
                }
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int resultCode;

            if (ConnectSettings.INSTANCE.isManagementApp()) {
                resultCode = logout(postEvent);
            }
            else {
                resultCode = unregisterDevice();
                if (resultCode == HttpURLConnection.HTTP_OK) {
                    removeFromSubscriptions();
                    reportAppState(false, postEvent);
                    resultCode = logout(postEvent);

                    if (resultCode != HttpURLConnection.HTTP_OK) {
                        //logout failed - but app state was reported,so we will switch to success logged out state
                        resultCode = HttpURLConnection.HTTP_OK;
                        if (postEvent) {
                            EventBus.getDefault().post(new LogoutEvent());
                            BdUtils.logInfo("EVENTBUS", "ConnectLoginManager posted a Logout event");
                        }
                    }
                }
            }

            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if(callback != null) {
                callback.onResult(result);
            }
        }
    }

    /**
     * Returns -155 when no extended authentication exists for this app id, and also when the reply
     * is a 200 whose status is not "ok" (compared ignoring case). A non-200 HTTP status is
     * returned as is. Only the "ok" case posts a LogoutEvent, if requested, and returns 200.
     */
    private int logout(boolean postEvent) {
        /* extended authentication is based on app_id */
        JSONObject payload = PdiBuilder.getSpecificPdi(appId);

        if (payload == null) {
            return -155;
        }

        HttpClient httpClient = new HttpClient();
        if (authToken != null) {
            httpClient.setBaseUrl(authToken);
        }

        HttpResponse response = httpClient.request("connect/login", "logout", null, payload);
        if (response != null) {
            int statusCode = response.getStatusCode();
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                JSONObject resultBody = response.getResult();

                if (resultBody == null) {
                    return response.getErrorCode();
                }

                if (resultBody.optString("status").equalsIgnoreCase("ok")) {
                    if (postEvent) {
                        EventBus.getDefault().post(new LogoutEvent());
                        BdUtils.logInfo("EVENTBUS", "ConnectLoginManager posted a Logout event");
                    }
                    return HttpsURLConnection.HTTP_OK;
                }
            } else {
                return statusCode;
            }
        }

        return -155;
    }

    /**
     * Parses the profiles array with Gson and saves the image URL of the first active profile. It
     * returns -166 when the array is missing, no profile is active or no response arrived.
     * fetchUserInfo calls this and ignores the code.
     */
    public int fetchProfiles() {
        /* extended authentication is based on app_id */
        JSONObject payload = PdiBuilder.getSpecificPdi(appId);

        HttpClient httpClient = new HttpClient();
        if (authToken != null) {
            httpClient.setBaseUrl(authToken);
        }

        HttpResponse response = httpClient.request("connect/user_info", "profiles_list", null, payload);
        if (response != null) {
            int statusCode = response.getStatusCode();
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                JSONObject resultBody = response.getResult();

                if (resultBody != null) {
                    JSONArray profiles = resultBody.optJSONArray("profiles");
                    if (profiles != null) {
                        final Gson gson = new Gson();
                        UserProfile[] profileList = gson.fromJson(profiles.toString(), UserProfile[].class);

                        UserProfile activeProfile = findActiveProfile(profileList);
                        if (activeProfile != null) {
                            store.setProfileImageUrl(activeProfile.getImageUrl());
                            BdUtils.logWarning("UserProfile", activeProfile.toString());
                            return HttpsURLConnection.HTTP_OK;
                        } else
                            return -166;
                    } else
                        return -166;
                }

                return response.getErrorCode();
            } else {
                return statusCode;
            }
        }

        return -166;
    }

    /**
     * Uses the login server URL from app resources instead of authToken. A status of "ok" with a
     * non-empty user_token continues through loginWithToken into the full chain. An "ok" without a
     * token, or any other status, ends in -157.
     */
    private int loginWithPassword(String username, String password) {
        authFailed = false;
        HttpClient httpClient = new HttpClient();
        String url = appContext.getString(ResourceIds.loginServerUrl);
        httpClient.setBaseUrl(url);

        JSONObject payload = new JSONObject();

        try {
            payload.put("user", username);
            payload.put("pass", password);
            payload.put("partner_id", partnerId);
            payload.put("redirect_url", "native://" + appId);
        } catch (JSONException e) {
            return -163;
        }

        HttpResponse response = httpClient.post("user/login", payload);

        if (response != null) {
            int statusCode = response.getStatusCode();

            if (statusCode == HttpsURLConnection.HTTP_OK) {
                JSONObject resultBody = response.getJson();

                if (resultBody != null) {
                    // Lower-casing with Locale.ENGLISH lets "OK" or "Error" match regardless of
                    // the device locale.
                    String responseStatus = resultBody.optString("status").toLowerCase(Locale.ENGLISH);

                    if(responseStatus.equals("ok")) {
                        String mgmtToken = resultBody.optString("user_token");
                        if (mgmtToken.length() > 0) {
                            return loginWithToken(mgmtToken);
                        }
                    }
                    else if (responseStatus.equals("error")){
                        String responseType = resultBody.optString("type");
                        int responseErrorCode = resultBody.optInt("code");

                        switch (responseType) {
                            case "AuthorizationError":
                                return authFailed ? 2000 : 3000;

                            case "InvalidParametersError":
                                return -401;

                            default:
                                // A server code is passed through when present. For example type
                                // "OtherError" with code 429 returns 429, while a missing or zero
                                // code returns -4006.
                                return  (responseErrorCode == 0) ? -4006 : responseErrorCode;
                        }
                    }
                }
            } else {
                return statusCode;
            }
        }
        return -157;
    }
}
