package wrapper;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

/**
 * An accessibility event as the detection rules read it: package and class names never null
 * ("" when the event has none), its texts, and its source node (or the window root the monitor
 * passed when the event has no source).
 */
public class AccessibilityEventWrapper {
    private final AccessibilityEvent event;
    private final AccessibilityNodeInfo source;

    public AccessibilityEventWrapper(AccessibilityEvent event) {
        this(event, null);
    }

    public AccessibilityEventWrapper(AccessibilityEvent event, AccessibilityNodeInfo source) {
        this.event = event;
        this.source = source != null ? source : event.getSource();
    }

    public AccessibilityEvent getEvent() {
        return event;
    }

    public int getEventType() {
        return event.getEventType();
    }

    public String getPackageName() {
        CharSequence name = event.getPackageName();
        return name == null ? "" : name.toString();
    }

    public String getClassName() {
        CharSequence name = event.getClassName();
        return name == null ? "" : name.toString();
    }

    /** A new window came to the front. */
    public boolean isWindowChanged() {
        return event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
    }

    public List<CharSequence> getEventTexts() {
        return event.getText();
    }

    /** The event's source node, or null when it has none. */
    public NodeInfoWrapper getSourceNode() {
        return source == null ? null : new NodeInfoWrapper(source, false);
    }

    /** The root of the active window, or null when the service has none. */
    public NodeInfoWrapper getRootNode(AccessibilityService service) {
        AccessibilityNodeInfo root = service == null ? null : service.getRootInActiveWindow();
        return root == null ? null : new NodeInfoWrapper(root, true);
    }
}
