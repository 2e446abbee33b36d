package social;

import android.accessibilityservice.AccessibilityService;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import app.platform.Logger;
import messages.MessageCache;
import social.SocialMediaMessage;

import java.util.HashSet;
import java.util.Objects;

/**
 * Base for per-app scanners: subclasses choose which nodes become messages; createNode wraps one
 * node.
 */
abstract public class NodeScanner {
    private static final Logger tagFactory = Logger.getInstance();
    private static final String className = tagFactory.tagForClass(NodeScanner.class);
    private static final int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    /**
     * Top band is the upper 10% of the screen, rounded up; a 2400 px screen gives 240.
     */
    private static final int topLimit = (int) Math.ceil((double) NodeScanner.screenHeight * 0.1);
    private final MessageCache config;
    private final String logTag;

    NodeScanner(MessageCache config) {
        Objects.requireNonNull(config);
        this.config = config;
        this.logTag = tagFactory.tagFor(this);
    }

    /**
     * Collects direct children of the given package that carry text; with clear set, text-less
     * children are searched recursively. Returns an empty set, never null.
     */
    private HashSet<SocialMediaMessage> collectNodes(AccessibilityNodeInfo node, String pkg, boolean clear) {
        HashSet<SocialMediaMessage> nodes = new HashSet<>();
        final int childCount = node.getChildCount();

        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                final AccessibilityNodeInfo child = node.getChild(i);
                if (child == null) {
                    continue;
                }

                final CharSequence packageName = child.getPackageName();
                // Children from other packages are dropped, so overlays or system UI never yield
                // messages.
                if ((packageName == null) || (!pkg.contentEquals(packageName))) {
                    continue;
                }

                final CharSequence className = child.getClassName();
                if (className != null && "android.webkit.WebView".contentEquals(className)) {
                    continue; // Skip web views
                }

                // Input fields hold the user's own draft, not received messages.
                if (child.isEditable()) {  // Check if child node is an input
                    continue;
                }

                // text is NULL on some ViewGroups, their children are collected when the flag is set
                if (child.getText() != null) {
                    // Text nodes entirely inside the top band are skipped.
                    if (!isInTopArea(child)) {
                        nodes.add(createNode(child));
                    }
                } else if (clear) {
                    nodes.addAll(collectNodes(child, pkg, true));
                }
            }
        }
        return nodes;
    }

    private static boolean isInTopArea(AccessibilityNodeInfo node) {
        Rect rect = new Rect();
        node.getBoundsInScreen(rect);
        // Strictly above the limit: a node whose bottom equals topLimit is kept.
        return rect.bottom < NodeScanner.topLimit;
    }

    MessageCache getConfig() {
        return this.config;
    }

    /**
     * Returns null for a null or editable text root, otherwise a possibly empty set.
     */
    HashSet<SocialMediaMessage> findNodes(String pkg, AccessibilityService service, AccessibilityNodeInfo rootNode, CharSequence classNodeName, boolean clear) {
        HashSet<SocialMediaMessage> nodes = new HashSet<>();
        if (rootNode == null) {
            return null;
        }
        if (rootNode.getText() != null) {
            if (rootNode.isEditable()) {
                return null;
            }
            nodes.add(createNode(rootNode));

        } else {
            // Collect the text nodes among the children
            nodes = collectNodes(rootNode, pkg, clear);
        }
        return nodes;
    }

    protected abstract SocialMediaMessage createNode(AccessibilityNodeInfo node);
}
