package app.alert;

import android.os.SystemClock;

import com.lantavia.lambada.service.LambadaObserverLogic;

import core.AppContext;
import app.platform.Logger;
import app.rules.AlertRules;
import apps.InstalledApp;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AlertFilter is a singleton that decides whether an alert is created,
 * throttling repeated alerts of the same level for the same package.
 */
public class AlertFilter {
    private static AlertFilter instance = null;
    private final AppContext context;
    private final Logger registry;
    private final String registrationId;
    /**
     * One tracker per package name, created lazily and never removed.
     */
    private final ConcurrentHashMap<String, ThrottleTracker> trackers = new ConcurrentHashMap<>();

    /**
     * Constructor for internal singleton use.
     * @param c The AppContext required to access LambadaObserverLogic and AlertRules.
     */
    private AlertFilter(AppContext c) {
        Objects.requireNonNull(c);
        registry = Logger.getInstance();
        registrationId = registry.register(this);
        context = c;
    }

    /**
     * Checks if an alert should be silenced based on its level
     * and the elapsed time since the last alert of the same level for the same package.
     * Level 0 has a 24h cooldown; other levels have a 60s cooldown.
     *
     * @param alert The BxAlert instance to evaluate.
     * @return true if the alert should be ignored; false otherwise.
     */
    private boolean isThrottled(BxAlert alert) {
        String packageName = alert.getAppPackage();

        // get-then-put is not atomic; two threads for a new package can each create a tracker, and
        // the last put wins.
        ThrottleTracker tracker = trackers.get(packageName);

        if (tracker == null) {
            tracker = new ThrottleTracker();
            trackers.put(packageName, tracker);
        }

        return tracker.shouldThrottle(alert);
    }

    /**
     * Gets the singleton instance of AlertFilter.
     * @param c The AppContext used for initialization.
     * @return The singleton instance of AlertFilter.
     */
    public static synchronized AlertFilter getInstance(AppContext c) {
        if (instance == null) {
            instance = new AlertFilter(c);
        }
        return instance;
    }

    /**
     * Main evaluation gate for the alert system.
     *
     * @param appInfo The event data.
     * @return A valid BxAlert if conditions are met; otherwise null.
     */
    public BxAlert createAlert(InstalledApp appInfo) {
        // Checks run cheapest first; the alert is built only after ignore, enabled and exclusion
        // gates pass, so rejected apps never touch a tracker.
        if (appInfo.isSilent()) {
            return null;
        }

        LambadaObserverLogic lambadaObserverLogic = LambadaObserverLogic.getInstance(context);
        if (!lambadaObserverLogic.isEnabled()) {
            return null;
        }

        if (AlertRules.getInstance(context).isExcluded(appInfo.getPackageName())) {

            return null;
        }

        BxAlert newAlert = new BxAlert(appInfo);

        if (isThrottled(newAlert)) return null;

        return newAlert;
    }


    /**
     * Inner class to track the timing of alerts for a specific package, per alert level.
     */
    private static final class ThrottleTracker {

        private final ConcurrentHashMap<Integer, Long> lastShownTimes = new ConcurrentHashMap<>();

        /**
         * Evaluates whether a given alert should be suppressed (throttled)
         * based on the time elapsed since the last alert of the same level.
         *
         * @param alert The BxAlert instance to evaluate.
         * @return true if the alert should be ignored; false if it can be processed.
         */
        boolean shouldThrottle(BxAlert alert) {

            // Levels are tracked independently: a level 1 alert does not reset the level 0
            // cooldown for the same package.
            Long lastShown = lastShownTimes.get(alert.getLevel());

            if (lastShown != null) {
                // Elapsed time is measured against SystemClock.elapsedRealtime, so the stored
                // alert timestamp must be on that same clock for the window to hold.
                long now = SystemClock.elapsedRealtime();

                if (alert.getLevel() == 0) {
                    // 86400000 ms is 24 hours; e.g. a level 0 alert 3600000 ms after the last one
                    // is dropped.
                    if (now - lastShown < 86400000L) return true;

                } else {
                    if (now - lastShown < 60000L) return true;
                }
            }

            // Only alerts let through update the time, so suppressed repeats do not extend the
            // window.
            lastShownTimes.put(alert.getLevel(), alert.getTimestamp());
            return false;
        }
    }
}
