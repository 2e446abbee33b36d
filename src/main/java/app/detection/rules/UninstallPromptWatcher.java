package app.detection.rules;

import android.accessibilityservice.AccessibilityService;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.List;

import core.AppContext;
import accessibility.WindowHistory;
import accessibility.events.EventContext;
import accessibility.events.SettingsNodeHelper;
import app.accessibility.AccessibilityHandler;
import app.accessibility.ScanOutcome;
import app.accessibility.ScanRecord;
import app.monitor.DefaultLauncherSensor;
import app.monitor.AppInstallSensor;
import text.TextPatterns;
import event.EventKey;
import event.EventType;
import wrapper.AccessibilityEventWrapper;
import wrapper.NodeInfoWrapper;

/**
 * Reports package installer uninstall dialogs, with how many came in a short window and whether
 * the launcher came just before.
 */
final class UninstallPromptWatcher extends AccessibilityHandler {

    private final ArrayDeque<Long> promptTimes = new ArrayDeque<>();

    public UninstallPromptWatcher(AppContext context) {
        super(context, EventType.LMB_ACC_UNINSTALL_PROMPT, true, false);
    }

    // Records this prompt and returns how many earlier prompts happened in the last three minutes
    private synchronized int recordPromptAndCount() {
        long now = SystemClock.elapsedRealtime();
        long cutoff = 180_000;

        Long oldest = promptTimes.peek();
        while (oldest != null && (now - oldest) > cutoff) {
            promptTimes.remove();
            oldest = promptTimes.peek();
        }

        promptTimes.add(now);

        int count = promptTimes.size() - 1;

        return count;
    }

    private String extractPromptTitle(NodeInfoWrapper source) {
        if (source == null) {
            return null;
        }

        List<NodeInfoWrapper> matches = source.findNodesById("android:id/alertTitle");
        if (matches == null || matches.size() == 0) {
            return null;
        }

        CharSequence text = matches.get(0).getText();
        if (text == null) {
            return null;
        }

        String title = TextPatterns.normalize(text.toString());
        return title;
    }

    private static boolean isPackageInstallerPackage(String pkg) {
        return "com.google.android.packageinstaller".equals(pkg) ||
                "com.android.packageinstaller".equals(pkg);
    }

    private boolean isUninstallPrompt(NodeInfoWrapper source) {
        if (source == null) {
            return false;
        }

        CharSequence packageName = source.getPackageName();
        CharSequence className = source.getClassName();
        if (packageName == null || className == null) {
            return false;
        }

        String pkg = packageName.toString();
        String cls = className.toString();
        if (!isPackageInstallerPackage(pkg)) {
            return false;
        }

        // Events may be sourced from the frame, its text or a button, so all three are accepted
        // before reading the message.
        if ("android.widget.FrameLayout".equals(cls) ||
                "android.widget.TextView".equals(cls) ||
                "android.widget.Button".equals(cls)) {
            List<NodeInfoWrapper> matches = source.findNodesById("android:id/message");

            if (matches != null && matches.size() != 0) {
                CharSequence text = matches.get(0).getText();
                if (text != null) {
                    // Matching is case sensitive and on the English word only.
                    return text.toString().contains("uninstall");
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Assumes the source package name is not null, which isUninstallPrompt has already checked on
     * this path.
     */
    private synchronized boolean isLauncherApp(NodeInfoWrapper source) {
        String pkg = source.getPackageName().toString();
        WindowHistory.Entry entry = WindowHistory.getInstance().findRecent(pkg);
        if (entry != null) {
            return DefaultLauncherSensor.getInstance().isLauncher(entry.getPackageName());
        } else {
            return false;
        }
    }

    @Override
    public ScanOutcome evaluate(EventContext eventContext,
                                AccessibilityService service,
                                AccessibilityEventWrapper event) {
        ScanRecord node = null;
        if (event.getEventType() == android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ||
                event.getEventType() == android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            NodeInfoWrapper source = event.getSourceNode();

            if (isUninstallPrompt(source)) {
                String targetPackage = extractPromptTitle(source);

                node = SettingsNodeHelper.collectState(service, event.getPackageName(),
                        new ScanRecord(this, event));
                node.put(EventKey.STRING_LABEL, targetPackage);
                node.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES,
                        AppInstallSensor.getInstance().getSourcesJson(targetPackage));
                // Counted only when a record is built, so every prompt seen adds to the window.
                node.put(EventKey.INTEGER_UNINSTALL_PROMPT_COUNT, recordPromptAndCount());
                node.put(EventKey.BOOLEAN_PREVIOUS_APP_DEFAULT_LAUNCHER, isLauncherApp(source));
            }
        }

        return new ScanOutcome(node);
    }

    @Override
    public boolean accepts(String packageName) {
        return isPackageInstallerPackage(packageName);
    }

}
