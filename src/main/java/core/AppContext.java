package core;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.UserManager;
import android.telecom.TelecomManager;
import android.util.DisplayMetrics;
import android.util.Pair;

import app.storage.BdUtils;
import platform.LanguageChangeListener;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The application context shared by the monitors, sensors and cloud clients: system services,
 * named preferences, receiver registration and error reporting.
 */
public class AppContext extends ContextWrapper {

    private static volatile AppContext instance;

    private final LanguageMonitor languageMonitor = new LanguageMonitor();

    private AppContext(Context context) {
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /**
     * Creates the shared instance on the first call; later calls return it unchanged.
     */
    public static synchronized AppContext init(Context context) {
        if (instance == null) {
            instance = context instanceof AppContext ? (AppContext) context : new AppContext(context);
        }
        return instance;
    }

    /**
     * Null until {@link #init(Context)} has run.
     */
    public static AppContext getInstance() {
        return instance;
    }

    public static AppContext get() {
        return instance;
    }

    public static AppContext current() {
        return instance;
    }

    public static AppContext requireInstance() {
        AppContext ctx = instance;
        if (ctx == null) {
            throw new IllegalStateException("AppContext is not initialized");
        }
        return ctx;
    }

    public SharedPreferences getPreferences(String name) {
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public SharedPreferences getSharedPrefs(String name) {
        return getPreferences(name);
    }

    public SharedPreferences getPrefs(String name) {
        return getPreferences(name);
    }

    public Intent registerReceiverOnHandler(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return registerReceiver(receiver, filter, permission, handler, Context.RECEIVER_EXPORTED);
        }
        return registerReceiver(receiver, filter, permission, handler);
    }

    public Intent registerReceiverCompat(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler) {
        return registerReceiverOnHandler(receiver, filter, permission, handler);
    }

    public void reportError(Throwable error) {
        BdUtils.logThrowable(error);
    }

    public void reportException(Throwable error) {
        BdUtils.logThrowable(error);
    }

    public ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public KeyguardManager getKeyguardManager() {
        return (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    }

    public CameraManager getCameraManager() {
        return (CameraManager) getSystemService(Context.CAMERA_SERVICE);
    }

    public TelecomManager getTelecomManager() {
        return (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
    }

    public DevicePolicyManager getDevicePolicyManager() {
        return (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public UserManager getUserManager() {
        return (UserManager) getSystemService(Context.USER_SERVICE);
    }

    /**
     * The language of the device's first configured locale, for example "en".
     */
    public String getLanguage() {
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? getResources().getConfiguration().getLocales().get(0)
                : getResources().getConfiguration().locale;
        return (locale != null ? locale : Locale.getDefault()).getLanguage();
    }

    public LanguageMonitor getLanguageMonitor() {
        return languageMonitor;
    }

    /**
     * Width and height of the display in pixels.
     */
    public Pair<Integer, Integer> getScreenSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new Pair<>(metrics.widthPixels, metrics.heightPixels);
    }

    public int getDensity() {
        return getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Tells its listeners the new language when the device locale changes; it listens only while
     * it has listeners.
     */
    public class LanguageMonitor {

        private final Set<LanguageChangeListener> listeners = new CopyOnWriteArraySet<>();

        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String language = getLanguage();
                for (LanguageChangeListener listener : listeners) {
                    listener.onChanged(language);
                }
            }
        };

        public synchronized void addListener(LanguageChangeListener listener) {
            if (listeners.add(listener) && listeners.size() == 1) {
                registerReceiverOnHandler(receiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED), null, null);
            }
        }

        public synchronized void removeListener(LanguageChangeListener listener) {
            if (listeners.remove(listener) && listeners.isEmpty()) {
                unregisterReceiver(receiver);
            }
        }
    }
}
