package social;

import accessibility.NodeFinder;
import matchers.AnyClassMatcher;
import matchers.ClassMatcher;
import messages.DiscordMessage;
import messages.MessageCache;
import social.SocialMediaMessage;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.HashSet;

public class DiscordScanner extends NodeScanner {

    private static final ClassMatcher viewGroupClass = new ClassMatcher("android.view.ViewGroup");
    private static final AnyClassMatcher anyClass = new AnyClassMatcher();

    /**
     * Cache capacity of 100 for this app.
     */
    DiscordScanner() {
        super(new MessageCache(100));
    }

    @Override
    protected SocialMediaMessage createNode(AccessibilityNodeInfo node) {
        return new DiscordMessage(node);
    }

    @Override
    HashSet<SocialMediaMessage> findNodes(String pkg, AccessibilityService service, AccessibilityNodeInfo rootNode, CharSequence classNodeName, boolean clear) {
        HashSet<SocialMediaMessage> nodes = new HashSet<>();
        if (rootNode == null) {
            return nodes;
        }

        for (AccessibilityNodeInfo extracted : NodeFinder.findAll(rootNode, pkg, viewGroupClass, anyClass)) {
            nodes.add(new DiscordMessage(extracted));
        }
        return nodes;
    }
}
