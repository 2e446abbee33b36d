package app.detection.rules;

import android.accessibilityservice.AccessibilityService;
import android.os.SystemClock;

import core.AppContext;
import accessibility.AccessibilityMonitor;
import accessibility.WindowHistory;
import accessibility.events.EventContext;
import accessibility.events.SettingsNodeHelper;
import app.accessibility.AccessibilityHandler;
import app.accessibility.ScanOutcome;
import app.accessibility.ScanRecord;
import app.monitor.DefaultLauncherSensor;
import app.store.AppInfoStore;
import event.EventKey;
import event.EventType;
import wrapper.AccessibilityEventWrapper;
import firstrun.FirstRunRecord;
import firstrun.FirstRunRegistry;

/**
 * Reports entry into system settings pages and an immediate jump to the launcher right after
 * leaving them.
 */
final class SettingsPageWatcher extends AccessibilityHandler {

    /**
     * pending, startTime and pendingPackage describe the last settings page entered and are
     * cleared on the first event from another package.
     */
    private boolean pending = false;
    private long startTime = 0;
    private String pendingPackage = null;
    private final AccessibilityMonitor timer;

    public SettingsPageWatcher(AppContext context) {
        super(context, EventType.LMB_ACC_SETTINGS_PAGE);

        timer = AccessibilityMonitor.getInstance();
    }

    /**
     * Type 0 is a settings entry and also collects window state; type 1 is a return to the
     * launcher and carries only the class name.
     */
    private ScanRecord buildSettingsNode(int settingsPageType, String settingsPageName,
                                         AccessibilityService service, AccessibilityEventWrapper event) {
        ScanRecord node;
        if (settingsPageType == 0) {
            node = SettingsNodeHelper.collectState(service, event.getPackageName(),
                    new ScanRecord(this, event));
        } else {
            node = new ScanRecord(this, event);
        }

        node.put(EventKey.INTEGER_TYPE, settingsPageType);
        node.put(EventKey.STRING_CLASS_NAME, settingsPageName);

        return node;
    }

    private ScanRecord buildSettingsReturnNode(String settingsPackage,
                                               AccessibilityService service, AccessibilityEventWrapper event) {
        if (!DefaultLauncherSensor.getInstance().isLauncher(event.getPackageName())) {
            return null;
        }

        // Any user interaction after entering settings means the user left on purpose, so no
        // return record.
        if (timer.getLastInteractionTime() > startTime) {
            return null;
        }

        // Only a jump to the launcher right after leaving settings counts
        long delay = SystemClock.elapsedRealtime() - startTime;
        // For example, entering at 10000 ms and reaching the launcher at 10150 ms gives delay 150
        // and a record; 10250 gives none.
        if (delay > 200) {
            return null;
        }

        ScanRecord node = buildSettingsNode(1, settingsPackage, service, event);
        node.put(EventKey.LONG_DELAY, delay);

        return node;
    }

    private ScanRecord buildSettingsEntryNode(AccessibilityService service, AccessibilityEventWrapper event) {
        if (!event.getClassName().startsWith("com.android.settings")) {
            return null;
        }

        ScanRecord node = buildSettingsNode(0, event.getClassName(), service, event);

        // Install timing and first run are added for the app shown just before settings, when
        // known.
        WindowHistory.Entry found = WindowHistory.getInstance().findRecent(event.getPackageName());
        if (found != null) {
            String target = found.getPackageName();
            AppInfoStore.AppInstallInfo appInfo = AppInfoStore.getInstance(AppContext.get()).getInfo(target);
            if (appInfo != null) {
                node.put(EventKey.LONG_ORIGINAL_INSTALL_REAL_TIME, appInfo.timing.getRealTime());
                node.put(EventKey.LONG_ORIGINAL_INSTALL_BOOT_COUNT, appInfo.timing.getBootCount());
            }

            FirstRunRecord firstRunRecord = FirstRunRegistry.getInstance().getRecord(target);
            if (firstRunRecord != null) {
                node.put(EventKey.LONG_FIRST_RUN_TIME, firstRunRecord.getFirstRunTime());
            }
        }

        return node;
    }

    @Override
    public ScanOutcome evaluate(EventContext eventContext,
                                AccessibilityService service,
                                AccessibilityEventWrapper event) {
        ScanRecord node;
        // Every settings event that builds a record restarts the timer, so delay is measured from
        // the latest settings page.
        if ("com.android.settings".equals(event.getPackageName())) {
            node = buildSettingsEntryNode(service, event);
            if (node != null) {
                pending = true;
                startTime = SystemClock.elapsedRealtime();
                pendingPackage = event.getClassName();
            }
        } else if (pending) {
            node = buildSettingsReturnNode(pendingPackage, service, event);
            pending = false;
            startTime = 0;
            pendingPackage = null;
        } else {
            node = null;
        }

        return new ScanOutcome(node);
    }

}
