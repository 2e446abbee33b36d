package app.detection.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import accessibility.events.EventContext;
import app.accessibility.ScanRecord;
import app.lambada.LinkExtractor;
import core.AppContext;
import event.EventKey;
import event.EventType;
import wrapper.AccessibilityEventWrapper;

@RunWith(RobolectricTestRunner.class)
public class DetectionRulesTest {

    private static AccessibilityEvent event(int type, String pkg, String cls) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(pkg);
        event.setClassName(cls);
        return event;
    }

    @Test
    public void toastIsReportedByChecksumAndOtherNotificationsAreNot() {
        ToastWatcher rule = new ToastWatcher(AppContext.init(RuntimeEnvironment.getApplication()));
        AccessibilityEvent toast = event(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, "com.example.app", "android.widget.Toast");
        toast.getText().add("Update ");
        toast.getText().add("installed");

        ScanRecord record = rule.evaluate(new EventContext(), null, new AccessibilityEventWrapper(toast)).getRecord();
        assertEquals(EventType.LMB_ACC_TOAST, record.getType());
        assertEquals(LinkExtractor.computeChecksum("Update installed"), record.get(EventKey.LONG_TEXT_CRC));
        assertEquals("com.example.app", record.get(EventKey.STRING_PACKAGE_NAME));

        AccessibilityEvent other = event(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, "com.example.app", "android.app.Notification");
        other.getText().add("Update installed");
        assertNull(rule.evaluate(new EventContext(), null, new AccessibilityEventWrapper(other)).getRecord());
    }

    @Test
    public void webContentIsReportedOncePerWindowOfAnInterestingApp() {
        WebViewWatcher rule = new WebViewWatcher(AppContext.init(RuntimeEnvironment.getApplication()));
        AccessibilityNodeInfo web = AccessibilityNodeInfo.obtain();
        web.setPackageName("com.example.app");
        web.setClassName("android.webkit.WebView");
        web.setText("https://pay.example.net/login");
        EventContext context = new EventContext();
        AccessibilityEvent window = event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.app", "com.example.app.Main");

        context.reset("com.example.app", false);
        assertNull(rule.evaluate(context, null, new AccessibilityEventWrapper(window, web)).getRecord());

        context.reset("com.example.app", true);
        ScanRecord record = rule.evaluate(context, null, new AccessibilityEventWrapper(window, web)).getRecord();
        assertNotNull(record);
        assertEquals(EventType.LMB_ACC_WEBVIEW_LAUNCHED, record.getType());
        assertEquals("com.example.app", record.get(EventKey.STRING_PACKAGE_NAME));
        assertEquals(false, record.get(EventKey.BOOLEAN_IS_OVERLAY));

        AccessibilityEvent content = event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.example.app", "android.webkit.WebView");
        assertNull(rule.evaluate(context, null, new AccessibilityEventWrapper(content, web)).getRecord());
        // a new window of the same app reports again, now over the earlier web content
        assertNotNull(rule.evaluate(context, null, new AccessibilityEventWrapper(window, web)).getRecord());
        assertEquals(true, rule.evaluate(context, null, new AccessibilityEventWrapper(window, web)).getRecord().get(EventKey.BOOLEAN_IS_OVERLAY));
    }
}
