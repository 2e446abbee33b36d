package accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Receives the accessibility events the monitor passes on: the app in the foreground changed, or an
 * event came from a window of {@code pkg} ({@code clear} when the window content was replaced).
 */
public interface AccessibilityEventListener {
    void onPackageChanged(String packageName);

    void onEvent(AccessibilityService service, String pkg, String className,
                 AccessibilityEvent event, AccessibilityNodeInfo rootNode, boolean clear);
}
