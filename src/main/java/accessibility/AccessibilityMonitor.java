package accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.bd.android.shared.accessibility.BdAccessibilityService;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import listeners.AccessibilityListener;

/**
 * Passes the events of the app's accessibility service (BdAccessibilityService) on to the
 * AccessibilityEventListeners registered here: the package now in the foreground when a window's
 * state changes, and every event of a window with its root node ({@code clear} when the window
 * itself changed). Packages of the stored whitelist are passed over; the control stage may switch
 * the relay off.
 */
public class AccessibilityMonitor implements AccessibilityListener {
    private static final String PREFS = "accessibility_monitor";
    private static AccessibilityMonitor instance;

    private final CopyOnWriteArraySet<AccessibilityEventListener> listeners = new CopyOnWriteArraySet<>();
    private AccessibilityService service;
    private volatile Set<String> whitelist = null;
    private volatile boolean enabled = true;
    private volatile long lastInteractionTime = 0;

    public static synchronized AccessibilityMonitor getInstance() {
        if (instance == null) {
            instance = new AccessibilityMonitor();
        }
        return instance;
    }

    public void registerListener2(AccessibilityEventListener listener) {
        listeners.add(listener);
        BdAccessibilityService.registerListener(this);
    }

    public void unregisterListener2(AccessibilityEventListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            BdAccessibilityService.unregisterListener(this);
        }
    }

    public void registerListener(AccessibilityEventListener listener) {
        registerListener2(listener);
    }

    public void unregisterListener(AccessibilityEventListener listener) {
        unregisterListener2(listener);
    }

    /** Elapsed realtime of the user's last click, long click or text change (0 before any). */
    public long getLastInteractionTime() {
        return lastInteractionTime;
    }

    /** Whether the accessibility service runs (connected to this monitor). */
    public boolean isActive() {
        return service != null;
    }

    /**
     * The service is switched on in the system settings but not connected; a malfunction is
     * remembered, so isMalfunctioning tells whether one was ever seen.
     */
    public boolean checkMalfunction(TimingConfig time) {
        Context context = time.getContext();
        boolean malfunction = BdAccessibilityService.isServiceEnabled(context) && !isActive();
        if (malfunction) {
            prefs(context).edit().putBoolean("ever_malfunctioned", true).apply();
        }
        return malfunction;
    }

    public boolean isMalfunctioning(Context context) {
        return prefs(context).getBoolean("ever_malfunctioned", false);
    }

    /** Packages whose events are passed over (from the control stage). */
    public void saveWhitelist(Context context, Set<String> packages) {
        whitelist = new HashSet<>(packages);
        prefs(context).edit().putStringSet("whitelist", whitelist).apply();
    }

    /** Whether events are passed on at all (from the control stage). */
    public void setEnabled(Context context, boolean enabled) {
        this.enabled = enabled;
        prefs(context).edit().putBoolean("enabled", enabled).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public boolean isInitialized() {
        return service != null;
    }

    @Override
    public void initialize(AccessibilityService service) {
        this.service = service;
        SharedPreferences prefs = prefs(service);
        enabled = prefs.getBoolean("enabled", true);
        whitelist = new HashSet<>(prefs.getStringSet("whitelist", new HashSet<>()));
    }

    @Override
    public void handleEvent(AccessibilityEvent event) {
        if (!enabled || event == null || event.getPackageName() == null || service == null) {
            return;
        }
        String pkg = event.getPackageName().toString();
        int type = event.getEventType();
        if (type == AccessibilityEvent.TYPE_VIEW_CLICKED || type == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED
                || type == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) {
            lastInteractionTime = SystemClock.elapsedRealtime();
        }
        if (whitelist != null && whitelist.contains(pkg)) {
            return;
        }
        String className = event.getClassName() != null ? event.getClassName().toString() : "";
        boolean windowChanged = event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        if (windowChanged) {
            WindowHistory.getInstance().onPackageChanged(pkg);
        }
        AccessibilityNodeInfo root = event.getSource();
        if (root == null) {
            root = service.getRootInActiveWindow();
        }
        for (AccessibilityEventListener listener : listeners) {
            if (windowChanged) {
                listener.onPackageChanged(pkg);
            }
            listener.onEvent(service, pkg, className, event, root, windowChanged);
        }
    }

    @Override
    public void onDestroy() {
        service = null;
    }
}
