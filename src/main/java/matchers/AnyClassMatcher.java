package matchers;

import android.view.accessibility.AccessibilityNodeInfo;

/** Nodes that name a view class, whichever it is. */
public class AnyClassMatcher implements NodeMatcher {
    @Override
    public boolean matches(AccessibilityNodeInfo node) {
        return node.getClassName() != null;
    }
}
