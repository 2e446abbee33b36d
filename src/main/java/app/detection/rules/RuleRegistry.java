package app.detection.rules;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.accessibility.AccessibilityHandler;
import core.AppContext;

/**
 * The accessibility detection rules. One list serves every caller; restarting puts new rule
 * instances (fresh state) in it, each as active as the one it replaces.
 */
public final class RuleRegistry {
    private static List<AccessibilityHandler> rules;

    private RuleRegistry() {
    }

    private static List<AccessibilityHandler> create(AppContext context) {
        List<AccessibilityHandler> list = new ArrayList<>();
        list.add(new SettingsPageWatcher(context));
        list.add(new DeviceAdminWatcher(context));
        list.add(new OverlayPermissionWatcher(context));
        list.add(new PermissionPromptWatcher(context));
        list.add(new UninstallPromptWatcher(context));
        list.add(new InstallUnknownSourcesRule(context));
        list.add(new ScreenRecordWatcher(context));
        list.add(new PremiumSmsWatcher(context));
        list.add(new WebViewWatcher(context));
        list.add(new ToastWatcher(context));
        return list;
    }

    public static synchronized List<AccessibilityHandler> getRules(AppContext context) {
        if (rules == null) {
            rules = new CopyOnWriteArrayList<>(create(context));
        }
        return rules;
    }

    /** Restarts every rule: new instances replace the old ones, keeping their active state. */
    public static synchronized void startAll(AppContext context) {
        List<AccessibilityHandler> fresh = create(context);
        if (rules == null) {
            rules = new CopyOnWriteArrayList<>(fresh);
            return;
        }
        for (AccessibilityHandler rule : fresh) {
            for (AccessibilityHandler old : rules) {
                if (old.getClass() == rule.getClass()) {
                    rule.setActive(old.isActive());
                }
            }
        }
        for (int i = 0; i < fresh.size(); i++) {
            if (i < rules.size()) {
                rules.set(i, fresh.get(i));
            } else {
                rules.add(fresh.get(i));
            }
        }
    }
}
