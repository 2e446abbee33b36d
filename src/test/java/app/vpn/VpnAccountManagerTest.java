package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.network.HttpClient;
import app.state.AvailableTraffic;
import app.vpn.model.Credentials;
import app.vpn.model.VpnFailure;
import com.lantavia.epaassdk.core.EvroVioProvider;

import java.lang.reflect.Method;

import javax.net.ssl.HttpsURLConnection;

import kotlin.Pair;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;
import vpn.settings.VpnSettings;

/**
 * The VPN login's first step: enabling the VPN on the app cloud hands out the VPN API tokens and
 * the traffic allowance (stand-in cloud, connect/vpn/enable).
 */
@RunWith(RobolectricTestRunner.class)
public class VpnAccountManagerTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        server.startHttps(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(StandInServer.clientSslContext().getSocketFactory());
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("bd.connect", Context.MODE_PRIVATE).edit()
                .putString("dispatch_list", new JSONArray().put(server.getBaseUrl()).toString()).commit();
        HttpClient.initialize(app, "nimbus");
        EvroVioProvider.context = app;
        EvroVioProvider.appId = "partner.com.lantavia.security";
        VpnSettings.INSTANCE.initialize(app);
        Class<?> prefs = Class.forName("app.connect.ConnectPrefs");
        Method init = prefs.getDeclaredMethod("init", Context.class);
        init.setAccessible(true);
        init.invoke(null, app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void signIn(String userToken) throws Exception {
        Class<?> prefs = Class.forName("app.connect.ConnectPrefs");
        Method instance = prefs.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        Method set = prefs.getDeclaredMethod("setCurrentContextId", String.class);
        set.setAccessible(true);
        set.invoke(instance.invoke(null), userToken);
    }

    @SuppressWarnings("unchecked")
    private static Pair<Credentials, VpnFailure> enable() throws Exception {
        return (Pair<Credentials, VpnFailure>) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> VpnAccountManager.INSTANCE.enableVelviVia(false, false, cont));
    }

    @Test
    public void enableHandsOutTheVpnTokensAndTheAllowance() throws Exception {
        signIn("token-ana");
        Pair<Credentials, VpnFailure> result = enable();
        assertNull(result.getSecond());
        assertTrue(result.getFirst().accessToken().startsWith("access-"));
        assertEquals(Long.valueOf(500L * 1024 * 1024), AvailableTraffic.INSTANCE.getLimit());
    }

    @Test
    public void enableWithoutASignedInUserIsAServerError() throws Exception {
        Pair<Credentials, VpnFailure> result = enable();
        assertNull(result.getFirst());
        assertNotNull(result.getSecond());
        assertEquals(Integer.valueOf(32002), ((VpnFailure.ServerError) result.getSecond()).getConnectErrorCode());
    }
}
