package connect.events;

import static org.junit.Assert.assertNotNull;

import app.connect.LoginManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Unregistering the "event" push topic of an app.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSyncClientTest {

    @Test
    public void unregisterResultReachesTheSink() throws Exception {
        start.AndroidKeyStoreStandIn.install();
        LoginManager.init(RuntimeEnvironment.getApplication(), "partner.security", "partner", "key");
        // Not logged in: the unregister ends without a request and reports its key.
        BlockingQueue<String> written = new LinkedBlockingQueue<>();
        new DeviceSyncClient(RuntimeEnvironment.getApplication())
                .unregister("partner", "com.example.app", new JSONObject(), written::add);
        assertNotNull("no result written", written.poll(10, TimeUnit.SECONDS));
    }
}
