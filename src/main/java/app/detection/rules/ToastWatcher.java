package app.detection.rules;

import android.accessibilityservice.AccessibilityService;

import java.util.List;

import core.AppContext;
import accessibility.events.EventContext;
import app.accessibility.AccessibilityHandler;
import app.accessibility.ScanOutcome;
import app.accessibility.ScanRecord;
import app.lambada.LinkExtractor;
import event.EventKey;
import event.EventType;
import wrapper.AccessibilityEventWrapper;

/**
 * Reports toasts by a checksum of their text and the posting package, without keeping the text.
 */
final class ToastWatcher extends AccessibilityHandler {

    public ToastWatcher(AppContext context) {
        super(context, EventType.LMB_ACC_TOAST);
    }

    private ScanRecord buildToastNode(AccessibilityEventWrapper event, List<CharSequence> parts) {
        ScanRecord node = new ScanRecord(this, event);

        // The text parts are joined with no separator, so "ab"+"c" and "a"+"bc" give the same
        // checksum.
        long fingerprint = LinkExtractor.computeChecksum(String.join("", parts));
        node.put(EventKey.LONG_TEXT_CRC, fingerprint);
        node.put(EventKey.STRING_PACKAGE_NAME, event.getPackageName());

        return node;
    }

    @Override
    public ScanOutcome evaluate(EventContext eventContext,
                                AccessibilityService service,
                                AccessibilityEventWrapper event) {
        ScanRecord node = null;
        // Toasts arrive as notification state changes; other notifications are skipped by the
        // class name check.
        if (event.getEventType() == android.view.accessibility.AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            if (event.getClassName().equals("android.widget.Toast")) {
                List<CharSequence> parts = event.getEventTexts();
                if (parts != null && parts.size() > 0) {
                    node = buildToastNode(event, parts);
                }
            }
        }

        return new ScanOutcome(node);
    }

}
