package app.detection.rules;

import android.accessibilityservice.AccessibilityService;
import android.os.SystemClock;

import accessibility.events.EventContext;
import accessibility.events.SettingsNodeHelper;
import app.accessibility.AccessibilityHandler;
import app.accessibility.ScanOutcome;
import app.accessibility.ScanRecord;
import core.AppContext;
import event.EventKey;
import event.EventType;
import text.TextPatterns;
import wrapper.AccessibilityEventWrapper;

/**
 * Reports the settings page where an app is allowed to install unknown apps (once per stay in
 * settings), and remembers when it was last shown for the install events.
 */
public final class InstallUnknownSourcesRule extends AccessibilityHandler {

    private static volatile long lastShown = 0;

    public InstallUnknownSourcesRule(AppContext context) {
        super(context, EventType.LMB_PERM_INSTALL_FROM_UNKNOWN_SOURCES);
    }

    /** Time since the page was last shown, or null when it was not shown since start. */
    public static Long getMillisSinceLastShown() {
        long shown = lastShown;
        return shown == 0 ? null : SystemClock.elapsedRealtime() - shown;
    }

    private static boolean isUnknownSourcesPage(AccessibilityEventWrapper event) {
        return "com.android.settings".equals(event.getPackageName())
                && event.getClassName().endsWith("ManageExternalSourcesActivity");
    }

    @Override
    public ScanOutcome evaluate(EventContext eventContext,
                                AccessibilityService service,
                                AccessibilityEventWrapper event) {
        ScanRecord node = null;
        if (event.isWindowChanged() && !eventContext.isDialogShown() && isUnknownSourcesPage(event)) {
            lastShown = SystemClock.elapsedRealtime();
            String appName = SettingsNodeHelper.getEntityTitle(event.getSourceNode(), event.getRootNode(service));
            if (appName != null) {
                appName = TextPatterns.normalize(appName);
            }
            node = new ScanRecord(this, event);
            node.put(EventKey.STRING_LABEL, appName);
            node.put(EventKey.STRING_CLASS_NAME, event.getClassName());
            eventContext.markDialog();
        }
        return new ScanOutcome(node);
    }
}
