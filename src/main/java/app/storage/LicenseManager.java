/*
 * Keeps a process-wide license gate: init stores the enabled flag, a feature mask and a normalized
 * device key in static fields, then builds the singleton. Building the singleton sets up
 * PreferenceStore and HttpClient. Feature checks combine the key status, a stored third-party
 * license flag and the mask. When the gate is disabled, every check passes. Changes to the license
 * flag are pushed to registered listeners with the code -204.
 */
package app.storage;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import crash.CrashReporter;
import app.network.HttpClient;

import java.util.Locale;
import java.util.Vector;

public class LicenseManager {
    private static LicenseManager instance = null;
    /**
     * Static and kept across init calls; a null key leaves the previous value in place.
     */
    private static String deviceKey = null;
    private static boolean enabled;
    /**
     * Only updated when init is called with enabled true, so a disabled init keeps the older mask.
     */
    private static int mask;
    private final Object lock = new Object();
    private Context context;
    private CrashReporter callback = null;
    private Vector<StatusListener> listeners = null;
    private PreferenceStore preferences;

    /**
     * init sets deviceKey before this runs, which is the value passed to HttpClient.init.
     */
    protected LicenseManager(Context context, CrashReporter callback) {
        this.context = context;
        this.callback = callback;
        listeners = new Vector<StatusListener>();
        // Must come before getStartLoggingTimestamp below, which reads the PreferenceStore
        // singleton.
        preferences = PreferenceStore.initialize(context);

        // Device and build details are written to the log file only in debug builds, and only
        // while no logging start timestamp is stored.
        if (BdUtils.DEBUG && PreferenceStore.getStartLoggingTimestamp() == 0) {
            String message = "ADRESA IP: " + NetworkUtils.getLocalIpAddress() + "\nLocale: " + BdUtils.getLocale(true);
            NetworkUtils.logToFile(message);
            message = "VERSION.RELEASE {" + Build.VERSION.RELEASE +
                    "}\nVERSION.INCREMENTAL {" + Build.VERSION.INCREMENTAL +
                    "}\nVERSION.SDK_INT {" + Build.VERSION.SDK_INT +
                    "}\nBOARD {" + Build.BOARD +
                    "}\nBRAND {" + Build.BRAND +
                    "}\nDEVICE {" + Build.DEVICE +
                    "}\nFINGERPRINT {" + Build.FINGERPRINT +
                    "}\nHOST {" + Build.HOST +
                    "}\nID {" + Build.ID +
                    "}\nMANUFACTURER {" + Build.MANUFACTURER +
                    "}\nMODEL {" + Build.MODEL +
                    "}\nPRODUCT {" + Build.PRODUCT +
                    "}";
            NetworkUtils.logToFile(message);
        }
        HttpClient.init(context, deviceKey);
    }

    private void notifyListeners(int status) {
        if (listeners == null) {
            return;
        }
        // Indexed loop over the Vector; null entries are skipped.
        for (int i = 0; i < listeners.size(); ++i) {
            StatusListener listener = listeners.get(i);
            if (listener != null) {
                listener.onStatusChanged(status);
            }
        }
    }

    public synchronized static LicenseManager getInstance() {
        return instance;
    }

    /**
     * Each call builds a new instance, replacing the one getInstance returns.
     */
    public synchronized static LicenseManager init(Context context, String key, boolean enabled, int mask, CrashReporter callback) {
        LicenseManager.enabled = enabled;
        if (enabled)
            LicenseManager.mask = mask;
        if (key != null) {
            // keys of length 15 and 43 carry a 7-character prefix
            switch (key.length()) {
                case 8: {
                    deviceKey = key.toUpperCase(Locale.ENGLISH);
                    break;
                }
                case 15: {
                    // For example, a 15-character key keeps its last 8 characters, which matches
                    // the length-8 case; a 43-character key keeps 36.
                    deviceKey = key.substring(7).toUpperCase(Locale.ENGLISH);
                    break;
                }
                case 43: {
                    deviceKey = key.substring(7).toUpperCase(Locale.ENGLISH);
                    break;
                }
                case 36: {
                    deviceKey = key.toUpperCase(Locale.ENGLISH);
                    break;
                }
                default: {
                    // Any other length clears the key, so getKeyStatus then reports -200.
                    deviceKey = null;
                    break;
                }
            }
        }
        return instance = new LicenseManager(context, callback);
    }

    public boolean isAllowed(int functionality) {
        if (!enabled)
            return true;

        // Either a stored license or a mask bit passes, e.g. mask 6 (binary 110) with
        // functionality 4 gives 4 & 6 = 4, which is allowed, while functionality 1 gives 0.
        return isLicensed() || (functionality & mask) != 0;
    }

    public int getKeyStatus() {
        synchronized (this) {
            // 200 when a key is held, -200 when it is null or empty.
            return TextUtils.isEmpty(deviceKey) ? -200 : 200;
        }
    }

    public boolean isLicensed() {
        if (!enabled)
            return true;

        // Reads the singleton's context, not this object's.
        if (instance.context == null)
            return false;

        return preferences.hasThirdPartyLicense();
    }

    public boolean canUse(int functionality) {
        // Requires all three: a ready network, a usable key and an allowed feature.
        return NetworkUtils.isReady() && getKeyStatus() == 200 && isAllowed(functionality);
    }

    public void addListener(StatusListener listener) {
        // Duplicates are ignored, so each listener is notified at most once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLicenseStatus(boolean status) {
        if (!enabled)
            return;

        preferences.setThirdPartyLicenseStatus(status);
        // Notifies on every call while enabled, even when the stored flag did not change.
        notifyListeners(-204);
    }

    public void removeListener(StatusListener listener) {
        listeners.remove(listener);
    }

    public interface StatusListener {
        void onStatusChanged(int status);
    }
}
