package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lantavia.epaassdk.core.Events;
import com.lantavia.evrovio.model.in_app_notifications.events.OPInAppNotificationPayloadEvent;
import com.lantavia.evrovio.model.notifications.NotificationPayload;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBridgeTest {

    @Test
    public void dispatchedEventReachesEveryRegisteredDelegate() {
        List<Events> first = new ArrayList<>();
        List<Events> second = new ArrayList<>();
        EventBridge.INSTANCE.registerDelegate(event -> {
            first.add(event);
            return Unit.INSTANCE;
        });
        EventBridge.INSTANCE.registerDelegate(event -> {
            second.add(event);
            return Unit.INSTANCE;
        });

        Events event = new OPInAppNotificationPayloadEvent(new NotificationPayload(7, "1765500000", null, null));
        EventBridge.INSTANCE.dispatchEvent(event);

        assertEquals(1, first.size());
        assertSame(event, first.get(0));
        assertEquals(1, second.size());
        assertSame(event, second.get(0));
    }
}
