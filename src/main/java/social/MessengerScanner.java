package social;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityNodeInfo;

import messages.MessageCache;
import messages.MessengerMessage;
import social.SocialMediaMessage;

import java.util.Arrays;
import java.util.HashSet;

/**
 * MessengerScanner
 *
 * Collects all possible text nodes from a messenger root node
 * when the event comes from a ViewGroup, FrameLayout or RecyclerView
 *
 */
public class MessengerScanner extends NodeScanner {
    /**
     * Only events from these container classes are scanned; the check compares class names
     * exactly.
     */
    private static final HashSet<String> allowedClassNames = new HashSet<>(Arrays.asList(
            "android.view.ViewGroup",
            "android.widget.FrameLayout",
            "androidx.recyclerview.widget.RecyclerView"
    ));

    MessengerScanner() {
        super(new MessageCache(50));
    }

    @Override
    HashSet<SocialMediaMessage> findNodes(String pkg, AccessibilityService service, AccessibilityNodeInfo rootNode, CharSequence classNodeName, boolean clear) {
        // Skip all other event classes
        if (!allowedClassNames.contains(classNodeName.toString())) {
            // Null means the event was not scanned; callers treat it like an empty result.
            return null;
        }
        return super.findNodes(pkg, service, rootNode, classNodeName, clear);
    }

    @Override
    protected MessengerMessage createNode(AccessibilityNodeInfo node) {
        return new MessengerMessage(node);
    }
}
