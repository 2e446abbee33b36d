package listeners;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * A feature that follows the accessibility events BdAccessibilityService receives: initialized
 * with the connected service, then handed each event, and told when the service is destroyed.
 */
public interface AccessibilityListener {
    boolean isInitialized();

    void initialize(AccessibilityService service);

    void handleEvent(AccessibilityEvent event);

    void onDestroy();
}
