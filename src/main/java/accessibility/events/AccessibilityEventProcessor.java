package accessibility.events;

import android.accessibilityservice.AccessibilityService;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.HashMap;
import java.util.Map;

import accessibility.AccessibilityEventListener;
import app.accessibility.AccessibilityHandler;
import app.accessibility.ScanOutcome;
import app.accessibility.ScanRecord;
import app.monitor.AccessibilityFeatureController;
import core.AppContext;
import event.Event2;
import event.EventKey;
import reporting.ErrorReporter;
import wrapper.AccessibilityEventWrapper;

/**
 * Runs the accessibility monitor's events through the controller's active rules, each with its own
 * EventContext (reset when another package comes to the front), and sends each record they make
 * as an event of the controller.
 */
public class AccessibilityEventProcessor implements AccessibilityEventListener {
    private final AppContext context;
    private final AccessibilityFeatureController controller;
    private final Map<AccessibilityHandler, EventContext> contexts = new HashMap<>();
    private final Map<AccessibilityHandler, ScanRecord> lastRecords = new HashMap<>();
    private volatile boolean running;
    private String foregroundPackage;
    private boolean interesting;

    public AccessibilityEventProcessor(AppContext context, AccessibilityFeatureController controller) {
        this.context = context;
        this.controller = controller;
    }

    public synchronized void start() {
        running = true;
    }

    public synchronized void stop() {
        running = false;
        contexts.clear();
        lastRecords.clear();
        foregroundPackage = null;
    }

    @Override
    public synchronized void onPackageChanged(String packageName) {
        if (packageName == null || packageName.equals(foregroundPackage)) {
            return;
        }
        foregroundPackage = packageName;
        interesting = isUserApp(packageName);
        for (EventContext eventContext : contexts.values()) {
            eventContext.reset(foregroundPackage, interesting);
        }
    }

    @Override
    public synchronized void onEvent(AccessibilityService service, String pkg, String className,
                                     AccessibilityEvent event, AccessibilityNodeInfo rootNode, boolean clear) {
        if (!running || event == null) {
            return;
        }
        AccessibilityEventWrapper wrapper = new AccessibilityEventWrapper(event, rootNode);
        for (AccessibilityHandler handler : controller.getFeatures()) {
            if (!handler.isActive() || !handler.accepts(pkg)) {
                continue;
            }
            try {
                ScanOutcome outcome = handler.evaluate(contextFor(handler), service, wrapper);
                ScanRecord record = outcome == null ? null : outcome.getRecord();
                if (record == null) {
                    continue;
                }
                if (outcome.hasFlag(ScanOutcome.FLAG_ONCE) && record.isSameAs(lastRecords.get(handler))) {
                    continue;
                }
                lastRecords.put(handler, record);
                controller.sendEvent(toEvent(record));
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e);
            }
        }
    }

    private EventContext contextFor(AccessibilityHandler handler) {
        EventContext eventContext = contexts.get(handler);
        if (eventContext == null) {
            eventContext = new EventContext();
            eventContext.reset(foregroundPackage, interesting);
            contexts.put(handler, eventContext);
        }
        return eventContext;
    }

    private static Event2 toEvent(ScanRecord record) {
        Event2 event = new Event2(record.getType());
        for (Map.Entry<EventKey, Object> entry : record.getValues().entrySet()) {
            event.put2(entry.getKey(), entry.getValue());
        }
        return event;
    }

    /** An installed app that is neither a system app nor this app. */
    private boolean isUserApp(String packageName) {
        if (packageName.equals(context.getPackageName())) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
