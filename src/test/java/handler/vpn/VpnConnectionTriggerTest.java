package handler.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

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
import com.lantavia.epaassdk.core.EvroVioConfig;
import com.lantavia.epaassdk.core.EvroVioProvider;
import com.lantavia.epaassdk.core.Commands;
import com.lantavia.epaassdk.vpn.ConnectionOptions;
import com.lantavia.epaassdk.vpn.Protocol;
import com.lantavia.epaassdk.vpn.VPN;
import com.lantavia.epaassdk.vpn.VpnCommandsDispatcher;
import com.lantavia.evrovio.model.events.EventContainerModel;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import di.EventsJsonAdapterFactory;
import eventhandler.EventHandlersController;
import evrovio.sdk.ShadowSdkFacade;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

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
                new EventHandlersController(List.of(handler), scope), moshi);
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
                Map.of("updateType", updateType, "settings", feature)), LooperAnswers.recordInto(new ArrayList<>()), null);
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

    @Test
    public void joiningAnOpenWifiConnectsWhenTheProtectionIsOn() {
        setup("Vpn_Unsecured_Wifi_Protection", Map.of("isUnsecuredWifiProtectionActive", true));
        // the VPN side's context and the VPN configuration the app initialized the SDK with
        EvroVioProvider.context = app;
        EvroVioConfig config = new EvroVioConfig();
        Pair<Notification, Integer> notification = new Pair<>(new Notification(), 1);
        config.setVpnConfig(new EvroVioConfig.VpnConfig(notification, notification, notification, notification,
                new EvroVioConfig.VpnNotificationUpdateInterval(2000L, 8000L, 4000L), false, false,
                new EvroVioConfig.AdsAndTrackersIntervals(150000L, 1800000L), null, 0L));
        EvroVioProvider.INSTANCE.config = config;
        List<Object> started = new ArrayList<>();
        VpnCommandsDispatcher.INSTANCE.sendCommand(new VPN.CMD_PROTOCOLS(r -> {
            started.add(r);
            return Unit.INSTANCE;
        }));
        LooperAnswers.firstAnswer(started, "the VPN side did not start"); // it watches the network from now on

        // an open network (no WPA/PSK/EAP capability) joined over Wi-Fi
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(7), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"CafeFree\"");
        shadowOf(info).setBSSID("02:00:00:00:00:07");
        WifiManager wifi = app.getSystemService(WifiManager.class);
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult open = new ScanResult();
        open.SSID = "CafeFree";
        open.BSSID = "02:00:00:00:00:07";
        open.capabilities = "[ESS]";
        shadowOf(wifi).setScanResults(List.of(open));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertEquals(Protocol.OpenVPN_TCP, connectSent().getSelectedProtocol());
    }
}
