package social;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Patterns;
import android.view.accessibility.AccessibilityNodeInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * A message seen in a chat app's window: its text, the links in it and whether it was received or
 * sent, judged by the side of the screen its bubble is on.
 */
public class SocialMediaMessage {
    public static final int UI_RECEIVED = 0;
    public static final int UI_SENT = 1;
    public static final int UI_UNKNOWN = 2;

    private final String packageName;
    private final String text;
    private final int uiType;
    private final Set<String> urls;

    public SocialMediaMessage(AccessibilityNodeInfo node) {
        this(String.valueOf(node.getPackageName()), textOf(node), uiTypeOf(node));
    }

    public SocialMediaMessage(String packageName, String text) {
        this(packageName, text, UI_UNKNOWN);
    }

    protected SocialMediaMessage(String packageName, String text, int uiType) {
        this.packageName = packageName;
        this.text = text;
        this.uiType = uiType;
        this.urls = extractUrls(text);
    }

    private static String textOf(AccessibilityNodeInfo node) {
        CharSequence text = node.getText();
        if (text == null) {
            text = node.getContentDescription();
        }
        return text != null ? text.toString() : null;
    }

    private static int uiTypeOf(AccessibilityNodeInfo node) {
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        if (bounds.isEmpty()) {
            return UI_UNKNOWN;
        }
        int middle = Resources.getSystem().getDisplayMetrics().widthPixels / 2;
        if (bounds.right <= middle) {
            return UI_RECEIVED;
        }
        if (bounds.left >= middle) {
            return UI_SENT;
        }
        return bounds.centerX() < middle ? UI_RECEIVED : UI_SENT;
    }

    private static Set<String> extractUrls(String text) {
        Set<String> urls = new LinkedHashSet<>();
        if (text == null) {
            return urls;
        }
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getText() {
        return text;
    }

    public Set<String> getUrls() {
        return urls;
    }

    /** 0 received, 1 sent, 2 unknown. */
    public int getUiType() {
        return uiType;
    }

    /** Same for the same message seen again in a later scan. */
    public int getIdentityHash() {
        return Objects.hash(text, uiType);
    }

    /** Adds the message's fields to a URL-check request. */
    public JSONObject addToJson(JSONObject json) throws JSONException {
        json.put("sm_ui", uiType);
        json.put("sm_url_cnt", urls.size());
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SocialMediaMessage)) return false;
        SocialMediaMessage that = (SocialMediaMessage) o;
        return uiType == that.uiType && Objects.equals(packageName, that.packageName) && Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, text, uiType);
    }
}
