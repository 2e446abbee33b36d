package app.detection.rules;

import android.accessibilityservice.AccessibilityService;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import core.AppContext;
import text.TextPatterns;
import accessibility.WindowHistory;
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
 * Reports a runtime permission dialog from the permission controller or package installer, with
 * the app named in its message.
 */
final class PermissionPromptWatcher extends AccessibilityHandler {

    public PermissionPromptWatcher(AppContext context) {
        super(context, EventType.LMB_ACC_PERMISSION_PROMPT);
    }

    /**
     * Returns the first capture group of the first pattern that matches the normalized message, or
     * null; pattern order therefore decides which wording wins.
     */
    private static String extractPermissionTarget(NodeInfoWrapper source) {
        String message = findPermissionMessage(source);
        if (message == null) {
            return null;
        }

        String normalized = TextPatterns.normalize(message);

        TextPatterns rules = TextPatterns.getInstance(AppContext.get());
        for (Pattern rx : rules.getPermissionPatterns()) {
            Matcher matcher = rx.matcher(normalized);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }

        return null;
    }

    private static String findPermissionMessage(NodeInfoWrapper source) {
        if (source == null) {
            return null;
        }

        // The permission controller id is tried first, then the older package installer id; the
        // first match's text is used.
        List<NodeInfoWrapper> matches =
                source.findNodesById("com.android.permissioncontroller:id/permission_message");
        if (matches == null || matches.size() == 0) {
            matches = source.findNodesById("com.android.packageinstaller:id/permission_message");
        }
        if (matches == null || matches.size() == 0) {
            return null;
        }

        CharSequence text = matches.get(0).getText();
        if (text == null) {
            return null;
        }

        return text.toString();
    }

    /**
     * Requires a FrameLayout root from one of the two dialog packages and a message node, so other
     * windows in those packages are ignored.
     */
    private static boolean isPermissionPrompt(NodeInfoWrapper source) {
        CharSequence packageName = source.getPackageName();
        CharSequence className   = source.getClassName();
        if (packageName == null || className == null) {
            return false;
        }

        if ("com.google.android.permissioncontroller".equals(packageName.toString()) &&
                "android.widget.FrameLayout".equals(className.toString()) &&
                findPermissionMessage(source) != null) {
            return true;
        }

        if ("com.google.android.packageinstaller".equals(packageName.toString()) &&
                "android.widget.FrameLayout".equals(className.toString()) &&
                findPermissionMessage(source) != null) {
            return true;
        }

        return false;
    }

    @Override
    public ScanOutcome evaluate(EventContext eventContext,
                                AccessibilityService service,
                                AccessibilityEventWrapper event) {
        ScanRecord node = null;
        if (event.isWindowChanged()) {
            NodeInfoWrapper source = event.getSourceNode();
            if (source != null && isPermissionPrompt(source)) {
                // May be null when no pattern matches; the record is still built with a null
                // label.
                String targetPackage = extractPermissionTarget(source);

                node = SettingsNodeHelper.collectState(service, event.getPackageName(),
                        new ScanRecord(this, event));
                node.put(EventKey.STRING_LABEL, targetPackage);
                node.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES,
                        AppInstallSensor.getInstance().getSourcesJson(targetPackage));

                // Only set when the dialog's package was seen before, giving the time since it was
                // last in the foreground.
                WindowHistory.Entry found =
                        WindowHistory.getInstance().findRepeatVisit(event.getPackageName());
                if (found != null) {
                    node.put(EventKey.LONG_TIME_SINCE_LAST_FOREGROUND, found.getAgeMillis());
                }
            }
        }

        return new ScanOutcome(node);
    }

    /**
     * Only permission controller events reach this handler, even though isPromptPrompt also
     * accepts the package installer.
     */
    @Override
    public boolean accepts(String packageName) {
        return packageName.equals("com.google.android.permissioncontroller");
    }

}
