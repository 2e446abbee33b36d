package matchers;

import android.view.accessibility.AccessibilityNodeInfo;

/** Nodes of one view class, by its full name. */
public class ClassMatcher implements NodeMatcher {
    private final String className;

    public ClassMatcher(String className) {
        this.className = className;
    }

    @Override
    public boolean matches(AccessibilityNodeInfo node) {
        CharSequence name = node.getClassName();
        return name != null && className.contentEquals(name);
    }
}
