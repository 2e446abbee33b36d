package app.detection.rules;

import android.accessibilityservice.AccessibilityService;

import core.AppContext;
import app.platform.Logger;
import accessibility.WindowHistory;
import accessibility.events.EventContext;
import accessibility.events.SettingsNodeHelper;
import app.accessibility.AccessibilityHandler;
import app.accessibility.ScanOutcome;
import app.accessibility.ScanRecord;
import event.EventKey;
import event.EventType;
import wrapper.AccessibilityEventWrapper;
import wrapper.NodeInfoWrapper;

/**
 * Reports the first web content seen in a package, once per window, while the context marks the
 * event as interesting.
 */
final class WebViewWatcher extends AccessibilityHandler {

    private final Logger tracker;
    private final String trackingKey;
    private String lastPackage;

    public WebViewWatcher(AppContext context) {
        super(context, EventType.LMB_ACC_WEBVIEW_LAUNCHED);

        tracker = Logger.getInstance();
        trackingKey = tracker.tagFor(this);
    }

    /**
     * A window change clears the remembered package, so a new window of the same app can report
     * again.
     */
    private boolean isSameAsLastPackage(AccessibilityEventWrapper event) {
        if (event.isWindowChanged()) {
            lastPackage = null;
        }

        return event.getPackageName().equals(lastPackage);
    }

    private ScanRecord buildWebViewNode(AccessibilityService service,
                                        EventContext eventContext,
                                        AccessibilityEventWrapper event) {
        NodeInfoWrapper source = event.getSourceNode();
        if (source == null) {
            return null;
        }

        // This runs before the web domain check, so a window change resets the memory even when no
        // web content follows.
        if (isSameAsLastPackage(event)) {
            return null;
        }

        String webDomain = source.getWebDomain();
        if (webDomain == null) {
            return null;
        }

        // Remembered only once a domain is found, so earlier events without web content do not
        // block a later report.
        rememberPackage(event);

        String packageName = event.getPackageName();

        ScanRecord node = SettingsNodeHelper.collectState(service, packageName,
                new ScanRecord(this, event));
        node.put(EventKey.STRING_PACKAGE_NAME, packageName);
        node.put(EventKey.BOOLEAN_IS_OVERLAY, eventContext.isDialogFor(packageName));

        WindowHistory.Entry found =
                WindowHistory.getInstance().findRepeatVisit(packageName);
        if (found != null) {
            node.put(EventKey.LONG_TIME_SINCE_LAST_FOREGROUND, found.getAgeMillis());
        }

        // Marks the context after the overlay flag was read above, so this record's own flag is
        // unaffected.
        eventContext.markOverlay();

        return node;
    }

    private void rememberPackage(AccessibilityEventWrapper event) {
        lastPackage = event.getPackageName();
    }

    @Override
    public ScanOutcome evaluate(EventContext eventContext,
                                AccessibilityService service,
                                AccessibilityEventWrapper event) {
        int type = event.getEventType();
        if (type == android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ||
                type == android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED ||
                type == android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            ScanRecord node = null;

            if (eventContext.isInteresting()) {
                node = buildWebViewNode(service, eventContext, event);
            }

            return new ScanOutcome(node);
        } else {
            return new ScanOutcome(null);
        }
    }

}
