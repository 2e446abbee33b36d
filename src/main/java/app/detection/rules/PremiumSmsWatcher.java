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
import app.monitor.AppInstallSensor;
import event.EventKey;
import event.EventType;
import wrapper.AccessibilityEventWrapper;
import wrapper.NodeInfoWrapper;

/**
 * Reports the system confirmation for sending an SMS to a short code, labelled with the number the
 * patterns extract.
 */
final class PremiumSmsWatcher extends AccessibilityHandler {

    private final TextPatterns rules;

    public PremiumSmsWatcher(AppContext context) {
        super(context, EventType.LMB_ACC_ALERT_PREMIUM_SMS);
        rules = TextPatterns.getInstance(context);
    }

    private String findTextById(NodeInfoWrapper source, String resourceId) {
        if (source == null || resourceId == null) {
            return null;
        }

        List<NodeInfoWrapper> matches = source.findNodesById(resourceId);
        if (matches == null || matches.size() == 0) {
            return null;
        }

        return matchSmsNumber(matches.get(0).getText());
    }

    /**
     * Event text is checked first; the node tree is searched only when that yields no number.
     */
    private String extractPremiumSmsNumber(AccessibilityEventWrapper event) {
        List<CharSequence> parts = event.getEventTexts();
        if (parts != null && parts.size() > 0) {
            String number = matchSmsNumber(parts.get(0));
            if (number != null) {
                return number;
            }
        }

        NodeInfoWrapper source = event.getSourceNode();
        if (source == null) {
            return null;
        }

        String number = findTextById(source, "android:id/sms_short_code_confirm_message");
        if (number != null) {
            return number;
        }

        // The generic message id is read only inside an alert with a title, so ordinary message
        // views elsewhere are not scanned.
        if (!SettingsNodeHelper.hasAlertTitle(source)) {
            return number;
        }

        number = findTextById(source, "android:id/message");
        return number;
    }

    /**
     * Normalizes the text and returns group 1 of the first matching SMS pattern; null or empty
     * text gives null.
     */
    String matchSmsNumber(CharSequence value) {
        if (value == null || value.length() == 0) {
            return null;
        }

        String normalized = TextPatterns.normalize(value.toString());
        for (Pattern rx : rules.getSmsPatterns()) {
            Matcher matcher = rx.matcher(normalized);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }

        return null;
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
            String number = extractPremiumSmsNumber(event);
            if (number != null) {
                node = new ScanRecord(this, event);
                node.put(EventKey.STRING_LABEL, number);
                node.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES,
                        AppInstallSensor.getInstance().getSourcesJson(number));
            }

            // Unlike the other watchers this outcome is built with 1 as its first argument, even
            // when no number was found.
            return new ScanOutcome(1, node);
        } else {
            return new ScanOutcome(null);
        }
    }

}
