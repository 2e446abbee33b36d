package app.vpn.dataflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.platform.ScopeHolder;
import com.lantavia.epaassdk.core.Events;
import com.lantavia.epaassdk.vpn.NotificationStatus;
import com.lantavia.epaassdk.vpn.VPN;
import com.lantavia.evrovio.model.events.EventContainerModel;
import com.lantavia.evrovio.model.vpn.events.OPNotificationStatus;
import com.lantavia.evrovio.model.vpn.events.OPNotificationUpdateEvent;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import di.EventsJsonAdapterFactory;
import eventhandler.EventHandlersController;
import io.flutter.plugin.common.EventChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vpn.offline.VpnOfflineJsonFilesManager;

/** The rules of the VPN event channel's data flow: per-day traffic sums and the offline store-then-replay. */
@RunWith(RobolectricTestRunner.class)
public class VpnDataFlowManagerTest {
    private static final long NOON = 1773144000000L; // 2026-03-10 12:00 UTC
    private static final long DAY = 24L * 3600 * 1000;

    private VpnDataFlowManager manager;
    private File stored;

    @Before
    public void setUp() {
        ScopeHolder scope = new ScopeHolder();
        Moshi moshi = new Moshi.Builder().add(EventsJsonAdapterFactory.INSTANCE)
                .add(OPNotificationStatusJsonAdapter.INSTANCE).add(new KotlinJsonAdapterFactory()).build();
        manager = new VpnDataFlowManager(scope, new VpnOfflineJsonFilesManager(RuntimeEnvironment.getApplication()),
                new EventHandlersController(Collections.emptyList(), scope), moshi);
        stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), "vpn-evrovio-events");
    }

    private void report(Events event, long timestamp) {
        manager.handleEventDataFlow(new EventContainerModel(false, timestamp, event), false, (model, feedback) -> Unit.INSTANCE);
    }

    /** A connected session's notification: the session's total bytes and the bytes since the last one. */
    private static Events connected(long session, long total, long delta) {
        return new OPNotificationUpdateEvent(new OPNotificationStatus.OPConnected(Map.of(total, delta), Map.of(total, delta),
                session, new NotificationStatus.TrafficInfo(0, 0)));
    }

    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle(); // replayed events reach the sink on the main thread
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private List<String> storedJson() {
        List<String> json = new ArrayList<>();
        File[] files = stored.listFiles();
        for (File file : files == null ? new File[0] : files) {
            try {
                json.add(Files.readString(file.toPath()));
            } catch (Exception e) {
                // a file being written: read again on the next poll
            }
        }
        return json;
    }

    private void awaitStored(String json) throws InterruptedException {
        await(() -> storedJson().stream().anyMatch(s -> s.contains(json)), "stored " + json + " in " + storedJson());
    }

    @Test
    public void trafficIsSummedPerDayAndSession() throws Exception {
        report(connected(1, 500, 500), NOON);
        awaitStored("{\"500\":500}");
        report(connected(1, 700, 200), NOON + 1000);
        awaitStored("{\"700\":700}"); // same day, same session: 500 + 200
        report(connected(1, 1000, 300), NOON + DAY);
        awaitStored("{\"1000\":300}"); // the next day starts a new sum
        report(connected(2, 50, 50), NOON + DAY + 1000);
        awaitStored("{\"50\":50}"); // so does a new session
        assertEquals(3, storedJson().size());
    }

    @Test
    public void eventsReportedWhileNoSinkListensAreStoredThenReplayedToTheNextSink() throws Exception {
        report(new VPN.EVT_TRAFFIC_UPDATED(2048, 512), NOON);
        awaitStored("\"download\":2048");

        List<Object> sink = new CopyOnWriteArrayList<>();
        manager.setActiveEventSink(new EventChannel.EventSink() {
            public void success(Object event) {
                sink.add(event);
            }

            public void error(String code, String message, Object details) {
            }

            public void endOfStream() {
            }
        });
        manager.switchToEventsForegroundDataFlow();
        manager.handleResumeWithStoredEventsData();
        await(() -> storedJson().isEmpty() && !sink.isEmpty(), "replayed and deleted");
        assertEquals(1, sink.size());
        assertTrue(sink.get(0).toString(), sink.get(0).toString().contains("\"download\":2048,\"upload\":512"));

        report(new VPN.EVT_TRAFFIC_UPDATED(4096, 1024), NOON + 1000); // a listening sink gets events at once
        assertEquals(2, sink.size());
        assertTrue(sink.get(1).toString().contains("\"download\":4096"));
    }
}
