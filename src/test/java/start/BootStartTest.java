package start;

import static org.junit.Assert.assertTrue;
import static start.StartCommandTest.play;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The boot start of the background service, in a sandbox of its own (the extra instrumented package only keys it
 * apart): the SDK it initializes offline stays set up in the process, as after a real boot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"start.boot"})
public class BootStartTest {
    /** After a boot the background service comes back up from the app's last start, without the app. */
    @Test
    public void theBackgroundServiceStartsAgainAfterABoot() throws Exception {
        String out = play(String.join("\n",
                "evrovio_background_service startService {\"permanentServiceNotificationSettings\":{\"title\":\"Protected\"}}",
                "evrovio initialize {\"appId\":\"com.lantavia.security\",\"partnerId\":\"partner\",\"firebaseId\":\"1234\",\"clientId\":\"3f6c1a2e-8b4d-4e9a-b7c5-0d2e9f1a6b38\"}",
                "evrovio_background_service stopService",
                "broadcast android.intent.action.BOOT_COMPLETED",
                "evrovio_background_service stopService"));
        String afterBoot = out.substring(out.indexOf("> broadcast android.intent.action.BOOT_COMPLETED"),
                out.lastIndexOf("> evrovio_background_service stopService"));
        assertTrue(out, afterBoot.contains("service started: com.lantavia.evrovio.background_service.EvrovioSdkBackgroundService"
                + " ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED"));
        assertTrue(out, !afterBoot.contains("service stopped"));
    }
}
