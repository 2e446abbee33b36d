package accessibility.events;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.os.PowerManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import accessibility.WindowHistory;
import app.accessibility.ScanRecord;
import app.lambada.control.LambadaKeywords;
import event.EventKey;
import text.TextPatterns;
import wrapper.AccessibilityEventWrapper;
import wrapper.NodeInfoWrapper;

/**
 * Reads the system screens the rules watch (settings pages, the screen capture prompt, alert
 * dialogs) from their accessibility nodes, and adds the window state to a record. Actions: a
 * switch turned on or a positive button is {@code LambadaKeywords.levelHigh}, a switch turned off
 * or a negative button {@code levelMax}; -1 when nothing was recognised.
 */
public final class SettingsNodeHelper {
    private static final String SETTINGS = "com.android.settings";
    private static final String SYSTEM_UI = "com.android.systemui";

    private SettingsNodeHelper() {
    }

    /** The view-id matches under {@code source}; empty for a null source. */
    public static List<NodeInfoWrapper> findNodesByViewId(NodeInfoWrapper source, String viewId) {
        if (source == null) {
            return new ArrayList<>();
        }
        return source.findNodesById(viewId);
    }

    private static String firstText(NodeInfoWrapper source, String viewId) {
        for (NodeInfoWrapper node : findNodesByViewId(source, viewId)) {
            CharSequence text = node.getText();
            if (text != null && text.length() > 0) {
                return text.toString();
            }
        }
        return null;
    }

    /** The app named on the device admin screen. */
    public static String getAdminName(NodeInfoWrapper source) {
        return firstText(source, "com.android.settings:id/admin_name");
    }

    /** The app named in the header of a settings app page, looked up in the source, then the window. */
    public static String getEntityTitle(NodeInfoWrapper source, NodeInfoWrapper root) {
        String title = firstText(source, "com.android.settings:id/entity_header_title");
        if (title == null) {
            title = firstText(root, "com.android.settings:id/entity_header_title");
        }
        return title;
    }

    /** The state of the switch labelled {@code label} in the clicked {@code source}. */
    public static int getSwitchState(String label, NodeInfoWrapper source) {
        if (source == null || source.findNodesByText(label).isEmpty()) {
            return -1;
        }
        NodeInfoWrapper toggle = source.findCheckable();
        if (toggle == null) {
            return -1;
        }
        return toggle.isChecked() ? LambadaKeywords.levelHigh : LambadaKeywords.levelMax;
    }

    /** The settings page where an app is allowed to draw over other apps. */
    public static boolean isAppDrawOverlaySettings(AccessibilityEventWrapper event) {
        return SETTINGS.equals(event.getPackageName())
                && (event.getClassName().endsWith("AppDrawOverlaySettingsActivity")
                || event.getClassName().endsWith("OverlaySettingsActivity"));
    }

    public static boolean isAppDrawOverlaySettings(NodeInfoWrapper source) {
        if (source == null || source.getPackageName() == null
                || !SETTINGS.equals(source.getPackageName().toString())) {
            return false;
        }
        return !source.findNodesByText("Allow display over other apps").isEmpty();
    }

    /** The system prompt asking to capture the screen. */
    public static boolean isMediaProjectionPermission(AccessibilityEventWrapper event) {
        return SYSTEM_UI.equals(event.getPackageName())
                && event.getClassName().contains("MediaProjectionPermissionActivity");
    }

    public static boolean isMediaProjectionPermission(NodeInfoWrapper source) {
        if (source == null || source.getPackageName() == null
                || !SYSTEM_UI.equals(source.getPackageName().toString())) {
            return false;
        }
        String message = firstText(source, "android:id/message");
        if (message == null) {
            return false;
        }
        String normalized = TextPatterns.normalize(message);
        for (Pattern rx : TextPatterns.getInstance(null).getRecordPatterns()) {
            if (rx.matcher(normalized).find()) {
                return true;
            }
        }
        return false;
    }

    /** Which dialog button a click event hit. */
    public static int getButtonAction(AccessibilityEventWrapper event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED) {
            return -1;
        }
        NodeInfoWrapper source = event.getSourceNode();
        String viewId = source == null ? null : source.getViewId();
        if ("android:id/button1".equals(viewId)) {
            return LambadaKeywords.levelHigh;
        }
        if ("android:id/button2".equals(viewId)) {
            return LambadaKeywords.levelMax;
        }
        return -1;
    }

    /** Whether the window is an alert dialog with a title. */
    public static boolean hasAlertTitle(NodeInfoWrapper source) {
        return !findNodesByViewId(source, "android:id/alertTitle").isEmpty();
    }

    /**
     * Adds the window state to {@code record}: the app in the foreground before {@code packageName},
     * the last three foreground apps, and whether the screen is on.
     */
    public static ScanRecord collectState(AccessibilityService service, String packageName, ScanRecord record) {
        WindowHistory history = WindowHistory.getInstance();
        WindowHistory.Entry previous = history.findRecent(packageName);
        if (previous != null) {
            record.put(EventKey.STRING_PREVIOUS_FOREGROUND_PACKAGE_NAME, previous.getPackageName());
        }
        record.put(EventKey.ARRAY_LAST_FOREGROUND_PACKAGES, history.getHistoryJson(3));
        if (service != null) {
            PowerManager power = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
            if (power != null) {
                record.put(EventKey.BOOLEAN_IS_SCREEN_ON, power.isInteractive());
            }
        }
        return record;
    }
}
