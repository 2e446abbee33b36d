/*
 * Keeps each app's license state in a private SharedPreferences file: the raw license JSON, the
 * time of the last check and a status reason code, each under a key made of a fixed prefix
 * followed by the app id. It also stores the set of known product ids. Parsed Subscription objects
 * are held in an in-memory map keyed by app id. getLicense2 fills that map lazily from stored
 * JSON, and saveLicenseData writes to both the preferences and the map, so readers see new data
 * without parsing it again. clearAll empties both stores together.
 */
package com.bd.android.connect.subscriptions;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.joda.time.DateTimeUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.connect.LoginManager;
import crash.CrashReporter;
import app.storage.BdUtils;

class LicenseStore {

    private static final String TAG = "d";

    private static final String PREFS_NAME = "bd.subscriptions";

    private static final String PREF_PRODUCTS_ID = "PREF_PRODUCTS_ID";
    private static final String PREF_LICENSE_DATA = "PREF_LICENSE_DATA";
    private static final String PREF_LICENSE_LAST_CHECK = "PREF_LICENSE_LAST_CHECK";
    private static final String PREF_LICENSE_STATUS_REASON = "PREF_LICENSE_STATUS_REASON";

    private SharedPreferences prefs;
    /**
     * Per-app parsed licenses. Entries are created by getLicense2 or saveLicenseData and emptied
     * by clearAll, so they never outlive wiped preferences.
     */
    private Map<String, Subscription> cache;

    /**
     * Returns an empty string, not null, when nothing has been saved for the app.
     */
    private String getLicenseData(String appId) {
        String result = prefs.getString(PREF_LICENSE_DATA + appId, "");
        BdUtils.logInfo(TAG, "getLicense(" + appId + ") returns " + result);
        return result;
    }

    /**
     * Wipes the whole preferences file, including the product id set, not just license entries.
     */
    void clearAll() {
        prefs.edit().clear().apply();
        cache.clear();
    }

    /**
     * Returns a new empty set when no ids have been stored.
     */
    public Set<String> getProductIds() {
        return prefs.getStringSet(PREF_PRODUCTS_ID, new HashSet<String>());
    }

    /**
     * Returns 0 when the app was never checked, which callers comparing against the current time
     * treat as a very old check.
     */
    long getLastCheckTime(String appId) {
        return prefs.getLong(PREF_LICENSE_LAST_CHECK + appId, 0);
    }

    /**
     * The first call for an app parses whatever is stored, even an empty string, and caches the
     * result of updateFrom. Later calls return that same cached object, so changes made by
     * saveLicenseData show up here. A null result is reported only when LoginManager exists and
     * gives a reporter.
     */
    Subscription getLicense2(String appId) {
        Subscription subscription = null;

        if (!cache.containsKey(appId)) {
            subscription = new Subscription().updateFrom(getLicenseData(appId));
            cache.put(appId, subscription);
        }

        if (subscription == null) {
            // we got the subscription from cache
            subscription = cache.get(appId);
        }

        LoginManager loginManager = LoginManager.getInstance();
        CrashReporter reporter = null;
        if (loginManager != null) {
            reporter = loginManager.getAuthState();
        }
        if (reporter != null) {
            if (subscription == null) {
                reporter.report(String.format(Locale.ENGLISH, "Subscription info is null!!! subscriptions app ids=%s", cache.keySet()));
            }
        }
        return subscription;
    }

    /**
     * An empty app id removes the bare prefix key and yields 2004. Otherwise 2004 is also the
     * value returned when no reason has been stored for the app.
     */
    int getStatusReason(String appId) {
        if (TextUtils.isEmpty(appId)) {
            prefs.edit().remove(PREF_LICENSE_STATUS_REASON).apply();
            return 2004;
        }
        return prefs.getInt(PREF_LICENSE_STATUS_REASON + appId, 2004);
    }

    /**
     * Removes the id formed from the partner id plus "connect_mgmt" from the caller's own set
     * before saving it, but only when LoginManager is initialized.
     */
    void setProductIds(Set<String> productIds) {
        if (LoginManager.isInitialized()) {
            productIds.remove(LoginManager.getInstance().getPartnerId() + "connect_mgmt");
        }
        prefs.edit().putStringSet(PREF_PRODUCTS_ID, productIds).apply();
    }

    /**
     * Uses the Joda-Time clock, which can be fixed in tests, rather than System.currentTimeMillis.
     */
    void setLastCheckTime(String appId) {
        long now = DateTimeUtils.currentTimeMillis();
        prefs.edit().putLong(PREF_LICENSE_LAST_CHECK + appId, now).apply();
    }

    /**
     * Null data deletes all three per-app entries: data, last check time and status reason. Either
     * way the cached Subscription is created if missing and updated with the same value, null
     * included, so the cache follows storage.
     */
    void saveLicenseData(String appId, String data) {
        SharedPreferences.Editor editor = prefs.edit();
        if (data == null) {
            editor.remove(PREF_LICENSE_DATA + appId)
                    .remove(PREF_LICENSE_LAST_CHECK + appId)
                    .remove(PREF_LICENSE_STATUS_REASON + appId);
        } else {
            editor.putString(PREF_LICENSE_DATA + appId, data);
        }
        editor.apply();
        if (!cache.containsKey(appId)) {
            cache.put(appId, new Subscription());
        }
        cache.get(appId).updateFrom(data);
    }

    /**
     * Does nothing when no license data is stored. Otherwise it merges server_time into the JSON
     * and saves it back through saveLicenseData, which refreshes the cache too. Unparsable data is
     * left as it was.
     */
    void setServerTime(String appId, long serverTime) {
        String data = getLicenseData(appId);
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(data);
            obj.put("server_time", serverTime);
            saveLicenseData(appId, obj.toString());
        } catch (JSONException ignore) {
        }
    }

    void setStatusReason(String appId, int reason) {
        prefs.edit().putInt(PREF_LICENSE_STATUS_REASON + appId, reason).apply();
    }

    LicenseStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        cache = new HashMap<>();
    }
}
