package app.detection.rules;

import android.accessibilityservice.AccessibilityService;

import java.util.List;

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
 * Reports the settings screen offering to deactivate a device admin and uninstall its app.
 */
final class DeviceAdminWatcher extends AccessibilityHandler {

    public DeviceAdminWatcher(AppContext context) {
        super(context, EventType.LMB_ACC_UNINSTALL_DEVICE_ADMIN_PROMPT);
    }

    private ScanRecord buildDeviceAdminNode(AccessibilityEventWrapper event) {
        ScanRecord node = new ScanRecord(this, event);

        // A null admin name leaves the label and package lookup fed with null.
        String appName = SettingsNodeHelper.getAdminName(event.getSourceNode());
        if (appName != null) {
            appName = TextPatterns.normalize(appName);
        }
        node.put(EventKey.STRING_LABEL, appName);
        node.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES,
                AppInstallSensor.getInstance().getSourcesJson(appName));

        return node;
    }

    private static boolean isDeviceAdminDeactivatePrompt(NodeInfoWrapper source, String className) {
        if (source == null) {
            return false;
        }

        // Assumes className is never null; an empty one rejects the screen.
        if (className.length() == 0) {
            return false;
        }

        if ("com.android.settings.applications.specialaccess.deviceadmin.DeviceAdminAdd".equals(className)) {
            List<NodeInfoWrapper> matches =
                    source.findNodesById("com.android.settings:id/action_button");

            if (matches != null && matches.size() > 0) {
                CharSequence text = matches.get(0).getText();

                if (text != null && text.length() > 0) {
                    // The match needs the exact English button text, so other languages never
                    // produce a record.
                    return "Deactivate & uninstall".equals(text.toString());
                }
            }
        }

        return false;
    }

    @Override
    public ScanOutcome evaluate(EventContext eventContext,
                                AccessibilityService service,
                                AccessibilityEventWrapper event) {
        ScanRecord node = null;
        String className = event.getClassName();
        if ("com.android.settings".equals(event.getPackageName())) {

            if (className.startsWith("com.android.settings")) {
                NodeInfoWrapper source = event.getSourceNode();

                if (isDeviceAdminDeactivatePrompt(source, className)) {
                    node = buildDeviceAdminNode(event);
                }
            }
        }

        return new ScanOutcome(node);
    }

}
