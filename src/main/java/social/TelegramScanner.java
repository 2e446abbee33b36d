package social;

import accessibility.NodeFinder;
import matchers.ClassMatcher;
import messages.MessageCache;
import social.SocialMediaMessage;
import messages.TelegramMessage;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Arrays;
import java.util.HashSet;

public class TelegramScanner extends NodeScanner {
    private static final HashSet<String> allowedClassNames = new HashSet<>(Arrays.asList(
            "android.widget.FrameLayout",
            "android.view.ViewGroup"
    ));

    private static final ClassMatcher recyclerViewClass = new ClassMatcher("androidx.recyclerview.widget.RecyclerView");

    TelegramScanner() {
        super(new MessageCache());
    }

    @Override
    HashSet<SocialMediaMessage> findNodes(String pkg, AccessibilityService service, AccessibilityNodeInfo rootNode, CharSequence classNodeName, boolean clear) {
        // classNodeName must be non-null; it is checked before rootNode.
        if (!allowedClassNames.contains(classNodeName.toString())) {
            return null;
        }

        if (rootNode == null) {
            return null;
        }

        AccessibilityNodeInfo recyclerView = NodeFinder.findFirst(rootNode, pkg, recyclerViewClass);
        if (recyclerView == null) {
            return null;
        }

        HashSet<SocialMediaMessage> messages = new HashSet<>();
        for (int i = 0, childCount = recyclerView.getChildCount(); i < childCount; i++) {
            AccessibilityNodeInfo child = recyclerView.getChild(i);
            if (child == null) {
                continue;
            }

            CharSequence text = child.getText();
            // Empty text is skipped as well as null, unlike the base scanner.
            if (text == null || text.length() == 0) {
                continue;
            }

            messages.add(createNode(child));
        }

        return messages;
    }

    @Override
    protected TelegramMessage createNode(AccessibilityNodeInfo node) {
        return new TelegramMessage(node);
    }
}
