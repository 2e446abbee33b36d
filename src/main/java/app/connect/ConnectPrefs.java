/*
 * Keeps Connect account state in the "bd.connect" SharedPreferences file, with the device id and
 * user token also held in a ConnectSourceSettings store. init must run first: it builds the single
 * instance, attaches the store and then calls syncAccount, which copies or migrates credentials
 * between the two stores; until then getInstance returns null. Most setters write one key with
 * apply, and a null value usually removes the key. The device-id getters create an id on first use
 * and may start a background thread that calls LoginManager.connectApp(false).
 */
package app.connect;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.bd.android.connect.ConnectSource;

import java.util.Locale;

import app.connect.settings.ConnectSourceSettings;

import app.storage.BdUtils;

class ConnectPrefs {
    /**
     * Only init assigns this; instance methods reach the store through this static field rather
     * than through this.
     */
    private static ConnectPrefs instance;
    private Context context;
    /**
     * Holds the device id and user token that getContextId and getUniqueId read; it stays null
     * until init assigns it after the constructor has run.
     */
    private ConnectSourceSettings connectStore = null;
    private SharedPreferences prefs;

    private ConnectPrefs(Context context) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE; syncAccount opens the same file by name, so its edits
        // land in this file too.
        this.prefs = context.getSharedPreferences("bd.connect", 0);
    }

    static synchronized ConnectPrefs getInstance() {
        return instance;
    }

    /**
     * Aligns the two credential stores once at startup and needs instance and its connectStore
     * already set, which init arranges. isNumber and classNameInt record whether the store already
     * holds a token and a device id. Three cases are tried in order and the first match wins: at
     * version code 216139 in the matching package, with both keys in the preference file, those
     * values overwrite the store; at that version and package otherwise, values migrate from the
     * old connect source; in every other case preference values are copied only when the store
     * holds neither.
     */
    static void syncAccount(Context context) {
        int versionCode = BdUtils.getVersionCode(context);
        boolean hasUserToken = getInstance().hasUserToken();
        boolean hasDeviceId = getInstance().hasDeviceId();
        boolean isVpnApp = context.getPackageName().equals("com.lantavia.vpn");
        boolean isNumber = instance.connectStore.containsUserToken();
        boolean classNameInt = instance.connectStore.containsDeviceId();
        if (versionCode == 216139 && hasUserToken && hasDeviceId && isVpnApp) {
            String deviceId = getInstance().getDeviceId();
            String userToken = getInstance().getUserToken();
            instance.connectStore.setDeviceId(deviceId);
            instance.connectStore.setUserToken(userToken);
            return;
        }
        // The VPN app at version code 216139 takes its credentials from the old connect source.
        if (versionCode == 216139 && isVpnApp) {
            ConnectSource connectSource = instance.connectStore.getOldConnectSource();
            String string = connectSource.getDeviceId();
            String string2 = connectSource.getUserToken();
            instance.connectStore.setDeviceId(string);
            instance.connectStore.setUserToken(string2);
            // The migrated values are written to the preference file too, so once both are present
            // there a later start takes the first branch instead; each apply commits its own
            // change.
            SharedPreferences.Editor editor = context.getSharedPreferences("bd.connect", 0).edit();
            editor.putString("user.device.id", string).apply();
            editor.putString("user.token", string2).apply();
            // The old source is cleared only after both stores have received its values.
            instance.connectStore.clearOldConnectSource();
            return;
        }
        // The store is filled from the preference file only when it has neither value; a store
        // that already holds either one is left unchanged.
        if (hasUserToken && hasDeviceId && !isNumber && !classNameInt) {
            String deviceId = getInstance().getDeviceId();
            String userToken = getInstance().getUserToken();
            instance.connectStore.setDeviceId(deviceId);
            instance.connectStore.setUserToken(userToken);
        }
    }

    /**
     * Only the first call has any effect; the store must be assigned before syncAccount runs,
     * because syncAccount dereferences it.
     */
    static void init(Context context) {
        if (instance == null) {
            instance = new ConnectPrefs(context);
            instance.connectStore = new ConnectSourceSettings(context);
            syncAccount(context);
        }
    }

    /**
     * Both refresh helpers make the same call; they run on the threads that getUniqueId and
     * getDeviceId start.
     */
    private static void refreshContextStatus() {
        LoginManager.getInstance().connectApp(false);
    }

    private static void refreshDeviceStatus() {
        LoginManager.getInstance().connectApp(false);
    }

    void setCommercialContractWebsite(String website) {
        this.prefs.edit().putString("PREF_COMMERCIAL_CONTRACT_WEBSITE", website).apply();
    }

    void setDeviceId(String string) {
        // A null id is cleared from both stores; otherwise both receive the same value, which
        // keeps them in step.
        if (string == null) {
            instance.connectStore.clearDeviceId();
            this.prefs.edit().remove("user.device.id").apply();
        } else {
            instance.connectStore.setDeviceId(string);
            this.prefs.edit().putString("user.device.id", string).apply();
        }
    }

    void setUserToken(String token) {
        if (token == null) {
            instance.connectStore.clearUserToken();
        } else {
            instance.connectStore.setUserToken(token);
        }
        // This also runs for a null token; Android's SharedPreferences editor treats putString
        // with null as removing the key, so a null token ends up cleared in both stores.
        this.prefs.edit().putString("user.token", token).apply();
    }

    void setCurrentContextId(String contextId) {
        if (contextId == null) {
            this.prefs.edit().remove("PREF_CURRENT_CONTEXT_ID").apply();
        } else {
            this.prefs.edit().putString("PREF_CURRENT_CONTEXT_ID", contextId).apply();
        }
    }

    void setCustomerContactWebsite(String website) {
        this.prefs.edit().putString("PREF_CUSTOMER_CONTACT_WEBSITE", website).apply();
    }

    void setConnectDeviceName(String deviceName) {
        // The name is stored trimmed, so " My phone " is kept as "My phone".
        this.prefs.edit().putString("PREF_CONNECT_DEVICE_NAME", deviceName == null ? null : deviceName.trim()).apply();
    }

    void setConnectExtId(String extId) {
        this.prefs.edit().putString("PREF_CONNECT_EXT_ID_2", extId).apply();
    }

    void updateAccountInfoTimestamp() {
        // The time comes from Joda-Time's DateTimeUtils clock; getAccountInfoTimestamp reads 0
        // until this has run once.
        this.prefs.edit().putLong("PREF_LAST_GET_ACCOUNT_INFO_TIMESTAMP", org.joda.time.DateTimeUtils.currentTimeMillis()).apply();
    }

    void setNewContextTempUserToken(String token) {
        if (token == null) {
            this.prefs.edit().remove("PREF_NEW_CONTEXT_TEMP_USER_TOKEN").apply();
        } else {
            this.prefs.edit().putString("PREF_NEW_CONTEXT_TEMP_USER_TOKEN", token).apply();
        }
    }

    void setNewsletterNewsEnabled(boolean enabled) {
        this.prefs.edit().putBoolean("PREF_NEWSLETTER_NEWS_ENABLED", enabled).apply();
    }

    void setNewsletterOffersEnabled(boolean enabled) {
        this.prefs.edit().putBoolean("PREF_NEWSLETTER_OFFERS_ENABLED", enabled).apply();
    }

    void setNewsletterThreatsInsightsEnabled(boolean enabled) {
        this.prefs.edit().putBoolean("PREF_NEWSLETTER_THREATS_INSIGHTS_ENABLED", enabled).apply();
    }

    void setOrganizationLevel(int level) {
        // Setting a level drops any stored provider id, so getProviderId returns null until
        // setProviderId runs again.
        if (this.prefs.contains("PREF_PROVIDER_ID")) {
            this.prefs.edit().remove("PREF_PROVIDER_ID").apply();
        }
        this.prefs.edit().putInt("PREF_ORGANIZATION_LEVEL", level).apply();
    }

    void setOrganizationName(String organizationName) {
        this.prefs.edit().putString("PREF_ORGANIZATION_NAME", organizationName).apply();
    }

    public void setProfileImageUrl(String profileImageUrl) {
        if (profileImageUrl == null) {
            this.prefs.edit().remove("PREF_PROFILE_IMAGE_URL").apply();
        } else {
            this.prefs.edit().putString("PREF_PROFILE_IMAGE_URL", profileImageUrl).apply();
        }
    }

    void setProviderId(String providerId) {
        this.prefs.edit().putString("PREF_PROVIDER_ID", providerId).apply();
    }

    void setReferralToken(String referralToken) {
        this.prefs.edit().putString("PREF_REFERRAL_TOKEN", referralToken).apply();
    }

    void setUserFingerprint(String fingerprint) {
        if (fingerprint == null) {
            this.prefs.edit().remove("PREF_USER_FINGERPRINT").apply();
        } else {
            this.prefs.edit().putString("PREF_USER_FINGERPRINT", fingerprint).apply();
        }
    }

    void setUserGroups(String groups) {
        if (groups == null) {
            this.prefs.edit().remove("PREF_USER_GROUPS").apply();
        } else {
            this.prefs.edit().putString("PREF_USER_GROUPS", groups).apply();
        }
    }

    void setConnectUserMail(String userMail) {
        if (userMail == null) {
            this.prefs.edit().remove("PREF_CONNECT_USER_MAIL").apply();
        } else {
            this.prefs.edit().putString("PREF_CONNECT_USER_MAIL", userMail).apply();
        }
    }

    void setConnectUserName(String userName) {
        // Blank names remove the key: "   " trims to empty and is dropped, while " x " passes the
        // check and is stored untrimmed.
        if (userName != null && !TextUtils.isEmpty(userName.trim())) {
            this.prefs.edit().putString("PREF_CONNECT_USER_NAME", userName).apply();
        } else {
            this.prefs.edit().remove("PREF_CONNECT_USER_NAME").apply();
        }
    }

    void setUserTraits(String userTraits) {
        if (userTraits == null) {
            this.prefs.edit().remove("PREF_USER_TRAITS").apply();
        } else {
            this.prefs.edit().putString("PREF_USER_TRAITS", userTraits).apply();
        }
    }

    /**
     * Reads the id from the connect source store and seeds it on first use with the BdUtils device
     * id in upper case. On that first call, if a user token is already held, a new thread triggers
     * the context refresh. The seeded id is returned without waiting for that thread.
     */
    String getUniqueId() {
        // Locale.ENGLISH keeps the upper-casing independent of the device language, so for example
        // a Turkish locale does not turn "i" into a dotted capital I.
        String id = BdUtils.getDeviceId(this.context, false).toUpperCase(Locale.ENGLISH);
        if (!instance.connectStore.containsDeviceId()) {
            instance.connectStore.setDeviceId(id);
            if (getContextId() != null) {
                Thread thread = new Thread(() -> {
                    ConnectPrefs.refreshContextStatus();
                });
                thread.start();
            }
            return id;
        }
        return instance.connectStore.getDeviceId();
    }

    /**
     * Both null and "" map to null, so callers need to test only one case.
     */
    String getContextId() {
        String contextId = instance.connectStore.getUserToken();
        if (contextId == null) {
            return null;
        }
        if (contextId.isEmpty()) {
            return null;
        }
        return contextId;
    }

    String getUserToken() {
        return this.prefs.getString("user.token", null);
    }

    /**
     * Follows the same first-use pattern as getUniqueId but uses the preference file: the first
     * call stores the computed id and always starts the refresh thread. Later calls return the
     * stored value, with the computed id serving only as the default.
     */
    String getDeviceId() {
        String id = BdUtils.getDeviceId(this.context, false).toUpperCase(Locale.ENGLISH);
        if (!this.prefs.contains("user.device.id")) {
            this.prefs.edit().putString("user.device.id", id).apply();
            Thread thread = new Thread(() -> {
                ConnectPrefs.refreshDeviceStatus();
            });
            thread.start();
            return id;
        }
        return this.prefs.getString("user.device.id", id);
    }

    String getConnectDeviceName() {
        String deviceName = this.prefs.getString("PREF_CONNECT_DEVICE_NAME", null);
        // A missing or empty name falls back to Build.MODEL, and the result is written back on
        // every call, so the fallback is stored, trimmed, for later reads.
        if (deviceName == null || deviceName.length() == 0) {
            deviceName = Build.MODEL;
        }
        setConnectDeviceName(deviceName);
        return deviceName;
    }

    String getConnectExtId() {
        return this.prefs.getString("PREF_CONNECT_EXT_ID_2", null);
    }

    long getAccountInfoTimestamp() {
        return this.prefs.getLong("PREF_LAST_GET_ACCOUNT_INFO_TIMESTAMP", 0L);
    }

    String getNewContextTempUserToken() {
        return this.prefs.getString("PREF_NEW_CONTEXT_TEMP_USER_TOKEN", null);
    }

    String getOrganizationName() {
        return this.prefs.getString("PREF_ORGANIZATION_NAME", null);
    }

    String getProfileImageUrl() {
        return this.prefs.getString("PREF_PROFILE_IMAGE_URL", null);
    }

    String getProviderId() {
        return this.prefs.getString("PREF_PROVIDER_ID", null);
    }

    String getUserFingerprint() {
        return this.prefs.getString("PREF_USER_FINGERPRINT", null);
    }

    public String getConnectUserMail() {
        // Defaults to the empty string rather than null when no mail is stored.
        return this.prefs.getString("PREF_CONNECT_USER_MAIL", "");
    }

    String getConnectUserName() {
        return this.prefs.getString("PREF_CONNECT_USER_NAME", null);
    }

    /**
     * Both presence checks test only whether the key exists, so a stored empty string still counts
     * as present.
     */
    boolean hasDeviceId() {
        return this.prefs.contains("user.device.id");
    }

    boolean hasUserToken() {
        return this.prefs.contains("user.token");
    }

    void setConnectAccountType(String accountType) {
        // Follows the same blank rule as setConnectUserName: a whitespace-only type removes the
        // key.
        if (accountType != null && !TextUtils.isEmpty(accountType.trim())) {
            this.prefs.edit().putString("PREF_CONNECT_ACCOUNT_TYPE", accountType).apply();
        } else {
            this.prefs.edit().remove("PREF_CONNECT_ACCOUNT_TYPE").apply();
        }
    }

    void setCommercialContractEmail(String commercialContractEmail) {
        this.prefs.edit().putString("PREF_COMMERCIAL_CONTRACT_EMAIL", commercialContractEmail).apply();
    }

    void setCommercialContractPhone(String commercialContractPhone) {
        this.prefs.edit().putString("PREF_COMMERCIAL_CONTRACT_PHONE", commercialContractPhone).apply();
    }
}
