package accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import matchers.NodeMatcher;

/**
 * Searches an accessibility node tree, depth first from the root, for the nodes of one package
 * that meet all the given matchers.
 */
public final class NodeFinder {
    private NodeFinder() {
    }

    public static AccessibilityNodeInfo findFirst(AccessibilityNodeInfo root, String pkg, NodeMatcher... matchers) {
        List<AccessibilityNodeInfo> found = search(root, pkg, true, matchers);
        return found.isEmpty() ? null : found.get(0);
    }

    public static List<AccessibilityNodeInfo> findAll(AccessibilityNodeInfo root, String pkg, NodeMatcher... matchers) {
        return search(root, pkg, false, matchers);
    }

    private static List<AccessibilityNodeInfo> search(AccessibilityNodeInfo root, String pkg, boolean firstOnly, NodeMatcher[] matchers) {
        List<AccessibilityNodeInfo> found = new ArrayList<>();
        if (root == null) {
            return found;
        }
        Deque<AccessibilityNodeInfo> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            AccessibilityNodeInfo node = stack.pop();
            if (matchesAll(node, pkg, matchers)) {
                found.add(node);
                if (firstOnly) {
                    return found;
                }
            }
            for (int i = node.getChildCount() - 1; i >= 0; i--) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child != null) {
                    stack.push(child);
                }
            }
        }
        return found;
    }

    private static boolean matchesAll(AccessibilityNodeInfo node, String pkg, NodeMatcher[] matchers) {
        CharSequence nodePackage = node.getPackageName();
        if (pkg != null && (nodePackage == null || !pkg.contentEquals(nodePackage))) {
            return false;
        }
        for (NodeMatcher matcher : matchers) {
            if (!matcher.matches(node)) {
                return false;
            }
        }
        return true;
    }
}
