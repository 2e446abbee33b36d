package app.detection.rules;

import android.accessibilityservice.AccessibilityService;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import core.AppContext;
import text.TextPatterns;
import accessibility.events.EventContext;
import accessibility.events.SettingsNodeHelper;
import app.accessibility.AccessibilityHandler;
import app.accessibility.ScanOutcome;
import app.accessibility.ScanRecord;
import app.lambada.control.LambadaKeywords;
import app.monitor.AppInstallSensor;
import event.EventKey;
import event.EventType;
import wrapper.AccessibilityEventWrapper;
import wrapper.NodeInfoWrapper;

/**
 * Follows a screen capture request in two steps: the prompt stores the app name and message in the
 * context, and a later click records which button was pressed.
 */
final class ScreenRecordWatcher extends AccessibilityHandler {

    private final TextPatterns rules;

    public ScreenRecordWatcher(AppContext context) {
        super(context, EventType.LMB_ACC_SCREEN_RECORD_REQUEST);
        rules = TextPatterns.getInstance(context);
    }

    /**
     * Returns null unless the click was on a recognised button (action not -1); className carries
     * the prompt message saved earlier.
     */
    private ScanRecord buildRecordNodeWithAction(AccessibilityService service,
                                                 AccessibilityEventWrapper event,
                                                 String candidate,
                                                 String className) {
        int actionId = SettingsNodeHelper.getButtonAction(event);

        ScanRecord node = null;
        if (actionId != -1) {
            String appName = TextPatterns.normalize(candidate);

            node = SettingsNodeHelper.collectState(service, event.getPackageName(),
                    new ScanRecord(this, event));
            node.put(EventKey.STRING_LABEL, appName);
            node.put(EventKey.STRING_MESSAGE, className);
            node.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES,
                    AppInstallSensor.getInstance().getSourcesJson(candidate));
            node.put(EventKey.INTEGER_ACTION, actionId);
        }

        return node;
    }

    private ScanRecord buildRecordPromptNode(EventContext eventContext,
                                             AccessibilityService service,
                                             AccessibilityEventWrapper event) {
        ScanRecord node = null;
        NodeInfoWrapper source = event.getSourceNode();

        String message = null;
        // Either the event or its source node may identify the media projection dialog, so both
        // are checked.
        if (SettingsNodeHelper.isMediaProjectionPermission(event) ||
                SettingsNodeHelper.isMediaProjectionPermission(source)) {
            message = readRecordMessage(source);

            // Fall back to the active window when the event source has no message
            if (message == null) {
                message = readRecordMessage(new NodeInfoWrapper(service.getRootInActiveWindow(), true));
            }

            // appName may be null here; the record is still built and null is stored in the
            // context, so the next event tries the prompt again.
            String appName = extractRecordAppName(message);

            node = SettingsNodeHelper.collectState(service, event.getPackageName(),
                    new ScanRecord(this, event));
            node.put(EventKey.STRING_LABEL, appName);
            node.put(EventKey.STRING_MESSAGE, message);
            node.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES,
                    AppInstallSensor.getInstance().getSourcesJson(appName));
            node.put(EventKey.INTEGER_ACTION, LambadaKeywords.levelLow);

            // Storing the name switches evaluate to the click branch for later events.
            eventContext.setCurrentPackage(appName);
            eventContext.setCurrentActivity(message);

            return node;
        } else {
            // Outside the known dialog, only a message that matches a record pattern yields a
            // record.
            message = readRecordMessage(source);

            String appName = extractRecordAppName(message);
            if (appName != null) {
                node = new ScanRecord(this, event);
                node.put(EventKey.STRING_LABEL, appName);
                node.put(EventKey.STRING_MESSAGE, message);
                node.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES,
                        AppInstallSensor.getInstance().getSourcesJson(appName));
                node.put(EventKey.INTEGER_ACTION, LambadaKeywords.levelLow);
            }

            // Runs even when appName is null, clearing any earlier candidate.
            eventContext.setCurrentPackage(appName);
            eventContext.setCurrentActivity(message);

            return node;
        }
    }

    /**
     * Returns group 1 of the first matching record pattern on the normalized message; empty or
     * null input gives null.
     */
    private String extractRecordAppName(String message) {
        if (message == null || message.length() == 0) {
            return null;
        }

        message = TextPatterns.normalize(message);

        boolean matched = false;
        Matcher matcher = null;
        for (Pattern rx : rules.getRecordPatterns()) {
            matcher = rx.matcher(message);
            if (matcher.find()) {
                matched = true;
                break;
            }
        }

        if (!matched) {
            return null;
        }

        String recordingTarget = matcher.group(1);
        return recordingTarget;
    }

    /**
     * Only the first android:id/message node is read; empty text counts as missing.
     */
    private String readRecordMessage(NodeInfoWrapper source) {
        List<NodeInfoWrapper> matches =
                SettingsNodeHelper.findNodesByViewId(source, "android:id/message");
        if (matches == null || matches.size() == 0) {
            return null;
        }

        CharSequence text = matches.get(0).getText();
        if (text == null || text.length() == 0) {
            return null;
        }

        return text.toString();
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
            String candidate = eventContext.getCurrentPackage();
            String className = eventContext.getCurrentActivity();

            // With no stored candidate, the event is treated as a possible prompt; with one, only
            // clicks are handled and other events give no record.
            if (candidate == null) {
                node = buildRecordPromptNode(eventContext, service, event);
            } else if (type == android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED) {
                node = buildRecordNodeWithAction(service, event, candidate, className);
            }

            return new ScanOutcome(node);
        } else {
            return new ScanOutcome(null);
        }
    }

}
