package app.vpn.dataflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import app.vpn.VpnRepository;
import com.lantavia.epaassdk.vpn.VpnState;
import com.lantavia.evrovio.MainActivity;
import com.lantavia.evrovio.background_service.EvrovioSdkBackgroundService;
import com.lantavia.evrovio.model.vpn.events.OPNotificationUpdateEvent;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import start.ChannelCall;
import start.LooperAnswers;
import start.StandInCloud;
import vpn.service.WlService;
import vpn.settings.VpnSettings;

/** VPN events on the Flutter event channel "evrovio_events_vpn", as the app's start joins it. */
@RunWith(RobolectricTestRunner.class)
public class VpnEventsChannelTest {

    @Test
    public void connectedStateReachesTheListeningVpnChannel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInCloud.start(app);
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        ChannelCall.send(dart, "evrovio_background_service", "startService", null);
        ServiceController<EvrovioSdkBackgroundService> service =
                Robolectric.buildService(EvrovioSdkBackgroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        List<Object> events = new CopyOnWriteArrayList<>();
        dart.listen("evrovio_events_vpn", null, new EventChannel.EventSink() {
            public void success(Object event) {
                events.add(event);
            }

            public void error(String code, String message, Object details) {
                events.add("error " + code);
            }

            public void endOfStream() {
            }
        }, LooperAnswers.recordInto(new ArrayList<>()));
        List<String> answers = new ArrayList<>();
        dart.send("evrovio", new MethodCall("initialize", Map.of("appId", "com.lantavia.security", "partnerId", "partner",
                "firebaseId", "1234", "clientId", "3f6c1a2e-8b4d-4e9a-b7c5-0d2e9f1a6b38")), LooperAnswers.recordInto(answers));
        assertEquals("success true", LooperAnswers.firstAnswer(answers, "initialize"));

        // the VPN engine reports its tunnel up (WlService's state callback)
        new VpnRepository(new WlService(VpnSettings.INSTANCE), VpnSettings.INSTANCE).setVpnStateWithError(VpnState.CONNECTED, null);

        JSONObject event = new JSONObject((String) LooperAnswers.firstAnswer(events, "no VPN event")).getJSONObject("event");
        service.destroy();
        // the new session's traffic notification (the state itself, EVT_STATE_CHANGED, goes to "evrovio_events")
        assertEquals(OPNotificationUpdateEvent.class.getName(), event.getString("event_id"));
        assertEquals("{\"0\":0}", event.getJSONObject("status").getJSONObject("downloadTrafficInfo").toString());
        assertTrue(event.getJSONObject("status").getLong("sessionStartTimestamp") > 0);
    }
}
