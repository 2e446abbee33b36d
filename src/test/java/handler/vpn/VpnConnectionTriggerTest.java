package handler.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import antimalware2.VpnController;
import app.bridge.VpnMethodHandler;
import app.dataflow.MainDataFlowManager;
import app.evrovio.MainOfflineJsonFilesManager;
import app.evrovio.ServiceSettingsStore;
import app.events.EventBridge;
import app.inapp.InAppNotificationsManager;
import app.notifications.NotificationHandler;
import app.platform.EncryptedPrefs;
import app.platform.ScopeHolder;
import app.settings.FeatureSettingsRepository;
import com.lantavia.epaassdk.core.Commands;
import com.lantavia.epaassdk.vpn.ConnectionOptions;
import com.lantavia.epaassdk.vpn.Protocol;
import com.lantavia.epaassdk.vpn.VPN;
import com.lantavia.evrovio.model.events.EventContainerModel;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import di.EventsJsonAdapterFactory;
import evrovio.sdk.ShadowSdkFacade;
import io.flutter.plugin.common.MethodCall;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import start.AndroidKeyStoreStandIn;
import start.LooperAnswers;
import vpn.settings.VpnSettings;

/**
 * The automatic VPN connects: an EVT_CONNECTION_TRIGGER sent by the SDK reaches VpnEventHandler through the
 * service's event path (the main data flow and the event handlers), which connects with the app's active
 * connection options. The connect command is kept by ShadowSdkFacade, in front of the subscription check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"evrovio.sdk"}, shadows = {ShadowSdkFacade.class})
public class VpnConnectionTriggerTest {

    private Application app;
    private Moshi moshi;
    private FeatureSettingsRepository settings;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        ShadowSdkFacade.dispatched.clear();
        moshi = new Moshi.Builder().add(EventsJsonAdapterFactory.INSTANCE).add(new KotlinJsonAdapterFactory()).build();
        ServiceSettingsStore store = new ServiceSettingsStore(new EncryptedPrefs(app));
        settings = new FeatureSettingsRepository(moshi, store);
        VpnEventHandler handler = new VpnEventHandler(app, moshi, settings, new VpnController(), store,
                new NotificationHandler(app, store, moshi), new InAppNotificationsManager());
        ScopeHolder scope = new ScopeHolder();
        MainDataFlowManager flow = new MainDataFlowManager(scope, new MainOfflineJsonFilesManager(app),
                new eventhandler.EventHandlersController(List.of(handler), scope), moshi);
        // as ServiceModule's event delegate and ForegroundAndBackgroundDataFlowManager hand on a trigger
        EventBridge.INSTANCE.registerDelegate(event -> {
            if (event instanceof VPN.EVT_CONNECTION_TRIGGER) {
                flow.handleEventDataFlow(new EventContainerModel(false, System.currentTimeMillis(), event), true,
                        (model, feedback) -> Unit.INSTANCE);
            }
            return Unit.INSTANCE;
        });
        setup("Vpn_Active_Connection_Options", Map.of("activeConnectionOptions",
                Map.of("selectedProtocol", "OpenVPN_TCP", "adBlocker", true, "selectedLocation", Map.of("Paris^.^fr", ""))));
    }

    private void setup(String updateType, Map<String, Object> feature) {
        new VpnMethodHandler(new VpnController(), moshi, settings).handleCall(new MethodCall("setupVpnFeatureSettingsVpn",
                Map.of("updateType", updateType, "settings", feature)), LooperAnswers.recordInto(new java.util.ArrayList<>()), null);
    }

    private ConnectionOptions connectSent() {
        Commands cmd = LooperAnswers.firstAnswer(ShadowSdkFacade.dispatched, "no connect");
        assertTrue(String.valueOf(cmd), cmd instanceof VPN.CMD_CONNECT);
        return ((VPN.CMD_CONNECT) cmd).getOptions();
    }

    @Test
    public void bootWithARememberedTunnelConnectsWithTheActiveOptions() {
        VpnSettings.INSTANCE.initialize(app);
        VpnSettings.INSTANCE.setLastTunnelStateConnected(true);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // to the manifest's AutoStarter

        ConnectionOptions options = connectSent();
        assertEquals(Protocol.OpenVPN_TCP, options.getSelectedProtocol());
        assertTrue(options.getAdBlocker());
        assertEquals(new Pair<>("Paris^.^fr", null), options.getSelectedLocation());
    }
}
