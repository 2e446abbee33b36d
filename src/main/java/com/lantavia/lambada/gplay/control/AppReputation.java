/*
 * Collects reputation hit strings and hit counters and posts them, with device and screen details,
 * to a control endpoint; the response goes to ControlResponseHandler. addHit persists hits in
 * preferences across restarts, and they are cleared once copied into a payload, while setHitCounts
 * replaces the three counters. sendIfAllowed is the entry point: it needs network and lets only
 * one caller send at a time via a try-lock. After the first run, it enforces a 12-hour gap from
 * the last response received and otherwise throws RateLimitException carrying the remaining wait.
 */
package com.lantavia.lambada.gplay.control;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Pair;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import core.AppContext;
import control.ControlResponseHandler;
import control.RateLimitException;
import reporting.ErrorReporter;
import app.lambada.DeviceMonitor;
import app.lambada.control.Classifier;
import app.platform.Logger;
import app.storage.NetworkUtils;
import cloud.CloudCommException;
import cloud.DispatchClient;

public class AppReputation {
    private static AppReputation instance;
    private final AppContext appContext;
    /**
     * Try-locked in sendIfAllowed, so a concurrent caller returns instead of waiting.
     */
    private final ReentrantLock sendLock = new ReentrantLock();
    private final Object hitsLock = new Object();
    /**
     * True until the first send attempt of this instance; that attempt skips the rate check.
     */
    private boolean firstRun;
    private HashSet<String> pendingHits;
    private final ErrorReporter errorReporter;
    private final ControlResponseHandler controlHandler;
    private final Logger tagProvider;
    private static String tag = Logger.getInstance().getTag(AppReputation.class);
    private final Object counterLock = new Object();
    private Long componentHits, deviceHits, labHits;
    /**
     * Elapsed realtime of the last non-null response; static, and 0 until one arrives in this
     * process.
     */
    private static long lastCheckTime = 0;

    private AppReputation(AppContext appContext) {
        this.appContext = appContext;
        controlHandler = ControlResponseHandler.getInstance(appContext);
        errorReporter = ErrorReporter.getInstance();
        tagProvider = Logger.getInstance();
        tag = tagProvider.getTag(AppReputation.class);
        firstRun = true;

        componentHits = deviceHits = labHits = 0L;

        // Restores hits that were added but not sent before a restart.
        SharedPreferences hitsDatabase = appContext.getPreferences("app_rep_hits_set_to_send");
        pendingHits = loadHitSet(hitsDatabase, "HITS_SET", new HashSet<String>());
    }

    /**
     * On a JSONException, the error is reported and the partly filled payload is still returned.
     * Hits appear under "hits" only when there are any, and a null screen size sends 0 for width
     * and height.
     */
    private JSONObject buildPayload() {
        JSONObject payload = new JSONObject();

        try {
            DeviceMonitor dm = DeviceMonitor.getInstance();
            payload.put("d", dm.getDeviceIdentifier());
            payload.put("v", Classifier.getVersion());
            payload.put("cs", true);

            Pair<Integer, Integer> screen = AppContext.getInstance().getScreenSize();
            int screenWidth = 0, screenHeight = 0;

            if (screen != null) {
                screenWidth = screen.first;
                screenHeight = screen.second;
            }

            int screenDensity = AppContext.getInstance().getDensity();

            payload.put("w", screenWidth);
            payload.put("h", screenHeight);
            payload.put("den", screenDensity);

            synchronized (hitsLock) {
                if (!pendingHits.isEmpty()) {
                    JSONArray hits = new JSONArray();
                    for (String hit : pendingHits) {
                        hits.put(hit);
                    }

                    payload.put("hits", hits);
                }
            }

            // Runs after the copy, so the copied hits are removed from memory and storage and the
            // payload is then their only holder.
            clearHits();

            // The three counters are read under the same lock that setHitCounts holds, so they
            // come from one update.
            synchronized (counterLock) {
                payload.put("com_h", componentHits);
                payload.put("dev_h", deviceHits);
                payload.put("lab_h", labHits);
            }

        } catch (JSONException exception) {
            errorReporter.report(exception);
        }

        return payload;
    }

    /**
     * Replaces the in-memory set and writes the empty set under the key the constructor reads.
     */
    synchronized private void clearHits() {
        synchronized (hitsLock) {
            pendingHits = new HashSet<String>();
            SharedPreferences database = appContext.getPreferences("app_rep_hits_set_to_send");
            SharedPreferences.Editor edit = database.edit();
            edit.putStringSet("HITS_SET", pendingHits);
            edit.apply();
        }
    }

    public static AppReputation getInstance(AppContext appContext) {
        if (instance == null) {
            instance = new AppReputation(appContext);
        }

        return instance;
    }

    // load a hitset from a database, on error revert to the default value provided
    private HashSet<String> loadHitSet(SharedPreferences storage, String key, HashSet<String> initializer) {
        HashSet<String> result = null;

        try {
            // Copies the stored set because SharedPreferences must not have the instance returned
            // by getStringSet modified; on any exception, the given default is used.
            result = new HashSet<String>(storage.getStringSet(key, initializer));
        } catch (Exception exp) {
            errorReporter.report(exp);
            result = initializer;
        }
        return result;
    }

    /**
     * Only a non-null response is handled and starts a new 12-hour window; a CloudCommException or
     * a null response leaves lastCheckTime unchanged.
     */
    private void sendRequest(JSONObject payload) {
        DispatchClient comm = DispatchClient.getInstance(appContext, "https://control.example", isHttpsEnabled());

        try {
            JSONObject response = comm.postWithRetry("lambada_app_rep_control", payload.toString().getBytes(), false);

            if (response != null) {
                controlHandler.handle(response);
                lastCheckTime = SystemClock.elapsedRealtime();
            }
        } catch (CloudCommException exp) {
        }
    }

    public static boolean isHttpsEnabled() {
        return true;
    }

    /**
     * Each hit is written through to preferences at once; a repeated string is kept once because
     * the store is a set.
     */
    synchronized public void addHit(String hit) {
        synchronized (hitsLock) {
            pendingHits.add(hit);
            SharedPreferences database = appContext.getPreferences("app_rep_hits_set_to_send");
            SharedPreferences.Editor edit = database.edit();
            edit.putStringSet("HITS_SET", pendingHits);
            edit.apply();
        }
    }

    final static private long ONE_HOUR_MS = 1000 * 60 * 60;
    /**
     * 12 × 3,600,000 = 43,200,000 ms.
     */
    final static private long AUTO_RETRY_FREQUENCY_MS = 12 * ONE_HOUR_MS;

    /**
     * Returns silently with no network or when another send holds the lock. After the first run, a
     * call within 12 hours of the last successful check throws; e.g. last check at 1 h elapsed,
     * now 5 h, wait value is 12 h - (5 h - 1 h) = 8 h.
     */
    void sendIfAllowed() throws RateLimitException {
        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            //don't do anything
            return;
        }

        if (!sendLock.tryLock()) {
            //another is currently in process of sending an entry, let's leave it at that
            return;
        }

        try {
            final long currentTime = SystemClock.elapsedRealtime();

            // If no response has arrived yet, lastCheckTime is still 0 and diff equals the time
            // since boot; e.g. 3 h after boot, the caller is told to wait 9 h.
            if (!firstRun) {
                //check if period passed
                long diff = currentTime - lastCheckTime;

                // This value is the remaining wait, not the absolute elapsed-realtime deadline; 8
                // h remain in the example.
                if (diff <= AUTO_RETRY_FREQUENCY_MS) {
                    long waitTime = AUTO_RETRY_FREQUENCY_MS - diff;
                    throw new RateLimitException(waitTime, AUTO_RETRY_FREQUENCY_MS);
                }
            }

            sendRequest(buildPayload());
            // Cleared even when the post got no response, so later calls are rate-checked.
            firstRun = false;
        } finally {
            sendLock.unlock();
        }
    }

    /**
     * Replaces all three counters under counterLock so buildPayload never sees a mix of old and
     * new values.
     */
    synchronized public void setHitCounts(long componentHits, long deviceHits, long labHits) {
        synchronized (counterLock) {
            this.componentHits = componentHits;
            this.deviceHits = deviceHits;
            this.labHits = labHits;
        }
    }
}
