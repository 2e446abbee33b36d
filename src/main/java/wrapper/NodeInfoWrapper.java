package wrapper;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * An accessibility node as the detection rules read it: its own text and names, and the nodes of
 * its subtree found by view id or text. A null node reads as empty.
 */
public class NodeInfoWrapper {
    private final AccessibilityNodeInfo node;
    private final boolean root;

    public NodeInfoWrapper(AccessibilityNodeInfo node, boolean root) {
        this.node = node;
        this.root = root;
    }

    public AccessibilityNodeInfo getNode() {
        return node;
    }

    /** Whether this node is the root of its window. */
    public boolean isRoot() {
        return root;
    }

    public CharSequence getText() {
        return node == null ? null : node.getText();
    }

    public CharSequence getPackageName() {
        return node == null ? null : node.getPackageName();
    }

    public CharSequence getClassName() {
        return node == null ? null : node.getClassName();
    }

    public String getViewId() {
        return node == null ? null : node.getViewIdResourceName();
    }

    public boolean isCheckable() {
        return node != null && node.isCheckable();
    }

    public boolean isChecked() {
        return node != null && node.isChecked();
    }

    /** This node and its subtree, depth first, whose view id is {@code viewId}. */
    public List<NodeInfoWrapper> findNodesById(String viewId) {
        List<NodeInfoWrapper> found = new ArrayList<>();
        for (AccessibilityNodeInfo n : subtree()) {
            if (viewId.equals(n.getViewIdResourceName())) {
                found.add(new NodeInfoWrapper(n, false));
            }
        }
        return found;
    }

    /** This node and its subtree, depth first, whose text is exactly {@code text}. */
    public List<NodeInfoWrapper> findNodesByText(String text) {
        List<NodeInfoWrapper> found = new ArrayList<>();
        for (AccessibilityNodeInfo n : subtree()) {
            CharSequence t = n.getText();
            if (t != null && text.equals(t.toString())) {
                found.add(new NodeInfoWrapper(n, false));
            }
        }
        return found;
    }

    /** The first checkable node of this subtree (this node first), or null. */
    public NodeInfoWrapper findCheckable() {
        for (AccessibilityNodeInfo n : subtree()) {
            if (n.isCheckable()) {
                return new NodeInfoWrapper(n, false);
            }
        }
        return null;
    }

    /**
     * The domain of the web content in this subtree: the host of the first web view's URL text,
     * else its text or description; "" for a web view that shows neither, null when there is none.
     */
    public String getWebDomain() {
        for (AccessibilityNodeInfo n : subtree()) {
            CharSequence cls = n.getClassName();
            if (cls != null && "android.webkit.WebView".equals(cls.toString())) {
                CharSequence text = n.getText() != null ? n.getText() : n.getContentDescription();
                if (text == null) {
                    return "";
                }
                String value = text.toString();
                try {
                    String host = android.net.Uri.parse(value).getHost();
                    if (host != null) {
                        return host;
                    }
                } catch (RuntimeException ignored) {
                    // not a URL: the text itself names the content
                }
                return value;
            }
        }
        return null;
    }

    private List<AccessibilityNodeInfo> subtree() {
        List<AccessibilityNodeInfo> nodes = new ArrayList<>();
        if (node == null) {
            return nodes;
        }
        Deque<AccessibilityNodeInfo> stack = new ArrayDeque<>();
        stack.push(node);
        while (!stack.isEmpty()) {
            AccessibilityNodeInfo n = stack.pop();
            nodes.add(n);
            for (int i = n.getChildCount() - 1; i >= 0; i--) {
                AccessibilityNodeInfo child = n.getChild(i);
                if (child != null) {
                    stack.push(child);
                }
            }
        }
        return nodes;
    }
}
