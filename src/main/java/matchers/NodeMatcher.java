package matchers;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * A condition on an accessibility node; NodeFinder keeps the nodes that meet all the given ones.
 */
public interface NodeMatcher {
    boolean matches(AccessibilityNodeInfo node);
}
