package start;

import android.content.Context;
import android.os.Looper;

import app.network.HttpClient;
import com.lantavia.epaassdk.core.EvroVioProvider;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.robolectric.Shadows;

import standin.server.StandInServer;

/**
 * Test support for the jobs that reach a cloud: one stand-in server (HTTPS) for the whole run,
 * named to the app through the connect settings' dispatch list; the SDK's provider data as
 * "initialize" sets it; a signed-in account (user token, device id) in the connect settings as a
 * login leaves it; and a wait that runs the main looper until an answer arrives.
 */
public final class StandInCloud {
    private static StandInServer server;

    private StandInCloud() {
    }

    public static synchronized void start(Context app) throws Exception {
        AndroidKeyStoreStandIn.install();
        if (server == null) {
            server = new StandInServer();
            server.startHttps(0);
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(StandInServer.clientSslContext().getSocketFactory());
        app.getSharedPreferences("bd.connect", Context.MODE_PRIVATE).edit()
                .putString("dispatch_list", new JSONArray().put(server.getBaseUrl()).toString()).commit();
        HttpClient.initialize(app, "nimbus-test");
        // app.network.DispatchPrefs (package-private) keeps the settings of the first test that ran in
        // this JVM, so the dispatch list is also written through it
        Class<?> dispatch = Class.forName("app.network.DispatchPrefs");
        Method getDispatch = dispatch.getDeclaredMethod("getInstance");
        getDispatch.setAccessible(true);
        Method setList = dispatch.getDeclaredMethod("setDispatchList", CopyOnWriteArrayList.class);
        setList.setAccessible(true);
        setList.invoke(getDispatch.invoke(null), new CopyOnWriteArrayList<>(Collections.singletonList(server.getBaseUrl())));
        EvroVioProvider.INSTANCE.setData(app, "partner", "com.lantavia.security", "1234", "nimbus-test");
    }

    /** The stand-in server (after start). */
    public static StandInServer server() {
        return server;
    }

    /** Stores the account in app.connect.ConnectPrefs (package-private) as a login does. */
    public static void signIn(Context app, String userToken, String deviceId) throws Exception {
        Class<?> prefs = Class.forName("app.connect.ConnectPrefs");
        Method init = prefs.getDeclaredMethod("init", Context.class);
        init.setAccessible(true);
        init.invoke(null, app);
        Method getInstance = prefs.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        Object instance = getInstance.invoke(null);
        Method setDeviceId = prefs.getDeclaredMethod("setDeviceId", String.class);
        setDeviceId.setAccessible(true);
        setDeviceId.invoke(instance, deviceId);
        Method setUserToken = prefs.getDeclaredMethod("setUserToken", String.class);
        setUserToken.setAccessible(true);
        setUserToken.invoke(instance, userToken);
    }

    /** Runs the main looper until the box holds a value (at most 15 s). */
    public static <T> T await(AtomicReference<T> box) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (box.get() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return box.get();
    }
}
