package notifications;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Patterns;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification as the scam-alert engine sees it: action 1 when posted, 0 when removed; its
 * package, the app's label, title and texts, flags and id; the links in its text are its
 * "recipients", each checked on its own.
 */
public class NotificationData {
    private final int action;
    private final String packageName;
    private final String appName;
    private final String title;
    private final String text;
    private final String bigText;
    private final String subText;
    private final int flags;
    private final int id;
    private final long time;
    private final Set<String> links;

    public NotificationData(int action, String packageName, String appName, String title, String text,
                            String bigText, String subText, int flags, int id, long time) {
        this.action = action;
        this.packageName = packageName;
        this.appName = appName;
        this.title = title;
        this.text = text;
        this.bigText = bigText;
        this.subText = subText;
        this.flags = flags;
        this.id = id;
        this.time = time;
        this.links = extractLinks(bigText != null ? bigText : text);
    }

    /** Reads a posted (action 1) or removed (action 0) status bar notification; null without one. */
    public static NotificationData from(Context context, StatusBarNotification sbn, int action) {
        if (sbn == null || sbn.getNotification() == null) {
            return null;
        }
        Notification n = sbn.getNotification();
        Bundle extras = n.extras != null ? n.extras : new Bundle();
        return new NotificationData(action, sbn.getPackageName(), appLabel(context, sbn.getPackageName()),
                string(extras.getCharSequence(Notification.EXTRA_TITLE)),
                string(extras.getCharSequence(Notification.EXTRA_TEXT)),
                string(extras.getCharSequence(Notification.EXTRA_BIG_TEXT)),
                string(extras.getCharSequence(Notification.EXTRA_SUB_TEXT)),
                n.flags, sbn.getId(), sbn.getPostTime());
    }

    private static String string(CharSequence value) {
        return value != null ? value.toString() : null;
    }

    private static String appLabel(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return String.valueOf(pm.getApplicationLabel(info));
        } catch (Exception e) {
            return packageName;
        }
    }

    private static Set<String> extractLinks(String text) {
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

    public int getAction() {
        return action;
    }

    public String getPackageName() {
        return packageName;
    }

    /** What a check of its links names as their origin: the package that posted it. */
    public String getPayload() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getFlags() {
        return flags;
    }

    public int getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    /** The links in the text, each checked on its own. */
    public Set<String> getRecipients() {
        return links;
    }

    /** What an alert about this notification carries (see ZenlaVexManager's NotificationAlert). */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("packagename", packageName);
            json.put("title", title);
            json.put("text", text);
            json.put("bigText", bigText);
            json.put("subText", subText);
            json.put("emitTime", time);
            json.put("flags", flags);
        } catch (JSONException e) {
            // do nothing
        }
        return json;
    }

    /** The same content from the same app counts as the same notification. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NotificationData)) {
            return false;
        }
        NotificationData that = (NotificationData) o;
        return id == that.id && Objects.equals(packageName, that.packageName) && Objects.equals(title, that.title)
                && Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, packageName, title, text);
    }

    @Override
    public String toString() {
        return "NotificationData{" + packageName + " #" + id + " action=" + action + "}";
    }
}
