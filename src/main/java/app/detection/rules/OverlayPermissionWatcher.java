package app.detection.rules;

import android.accessibilityservice.AccessibilityService;

import org.json.JSONArray;

import core.AppContext;
import text.TextPatterns;
import accessibility.WindowHistory;
import accessibility.events.EventContext;
import accessibility.events.SettingsNodeHelper;
import app.accessibility.AccessibilityHandler;
import app.accessibility.ScanOutcome;
import app.accessibility.ScanRecord;
import app.lambada.control.LambadaKeywords;
import app.monitor.AccessibilityServiceMonitor;
import app.monitor.AppInstallSensor;
import event.EventKey;
import event.EventType;
import wrapper.AccessibilityEventWrapper;
import wrapper.NodeInfoWrapper;

/**
 * Reports a screen where an app asks to draw over other apps, and a later click on its allow
 * switch inside system settings.
 */
final class OverlayPermissionWatcher extends AccessibilityHandler {

    public OverlayPermissionWatcher(AppContext context) {
        super(context, EventType.LMB_PERM_OVERLAY, true, false);
    }

    /**
     * Builds the record for the overlay settings page itself; the action is fixed at levelLow
     * because no switch has been touched yet.
     */
    private ScanRecord buildOverlayNode(EventContext eventContext,
                                        AccessibilityService service,
                                        AccessibilityEventWrapper event) {
        String appName = SettingsNodeHelper.getEntityTitle(
                event.getSourceNode(), event.getRootNode(service));
        if (appName != null) {
            appName = TextPatterns.normalize(appName);
        }

        // A null appName, when no title is found, is passed straight through, so the record can
        // carry a null label.
        JSONArray candidates =
                AppInstallSensor.getInstance().getSourcesJson(appName);

        ScanRecord node = new ScanRecord(this, event);
        node.put(EventKey.STRING_LABEL, appName);
        node.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES, candidates);
        node.put(EventKey.BOOLEAN_HAS_ACCESSIBILITY_ENABLED,
                AccessibilityServiceMonitor.getInstance().isOnlyServiceEnabled(candidates));
        node.put(EventKey.INTEGER_ACTION, LambadaKeywords.levelLow);

        // Marking the dialog stops evaluate from building this page record again until the context
        // is reset.
        eventContext.markDialog();

        return node;
    }

    /**
     * Same fields as buildOverlayNode but carries the switch result as the action and leaves the
     * dialog flag alone, so click records can repeat.
     */
    private ScanRecord buildOverlayNodeWithAction(AccessibilityService service,
                                                  AccessibilityEventWrapper event,
                                                  int actionId) {
        String appName = SettingsNodeHelper.getEntityTitle(
                event.getSourceNode(), event.getRootNode(service));
        if (appName != null) {
            appName = TextPatterns.normalize(appName);
        }

        JSONArray candidates =
                AppInstallSensor.getInstance().getSourcesJson(appName);

        ScanRecord node = new ScanRecord(this, event);
        node.put(EventKey.STRING_LABEL, appName);
        node.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES, candidates);
        node.put(EventKey.BOOLEAN_HAS_ACCESSIBILITY_ENABLED,
                AccessibilityServiceMonitor.getInstance().isOnlyServiceEnabled(candidates));
        node.put(EventKey.INTEGER_ACTION, actionId);

        return node;
    }

    /**
     * Returns -1 when no switch with this exact English label is found; callers treat -1 as "no
     * record".
     */
    private int findAllowOverlayIndex(NodeInfoWrapper source) {
        return SettingsNodeHelper.getSwitchState(
                "Allow display over other apps", source);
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
            // The page record is built only once per dialog; after that only clicks in settings
            // are considered.
            if (!eventContext.isDialogShown() &&
                    (SettingsNodeHelper.isAppDrawOverlaySettings(event) ||
                            SettingsNodeHelper.isAppDrawOverlaySettings(event.getSourceNode()))) {
                node = buildOverlayNode(eventContext, service, event);
            } else if (type == android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED &&
                    "com.android.settings".equals(WindowHistory.getInstance().getCurrentPackage())) {

                int actionId = findAllowOverlayIndex(event.getSourceNode());
                if (actionId != -1) node = buildOverlayNodeWithAction(service, event, actionId);
            }

            return new ScanOutcome(node);
        } else {
            return new ScanOutcome(null);
        }
    }

}
