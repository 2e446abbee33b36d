package matchers;

import android.view.accessibility.AccessibilityNodeInfo;

/** Nodes with one view id, by its full resource name ("package:id/name"). */
public class IdMatcher implements NodeMatcher {
    private final String viewId;

    public IdMatcher(String viewId) {
        this.viewId = viewId;
    }

    @Override
    public boolean matches(AccessibilityNodeInfo node) {
        return viewId.equals(node.getViewIdResourceName());
    }
}
