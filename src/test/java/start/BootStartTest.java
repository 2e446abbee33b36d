package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static start.StartCommandTest.play;

import com.lantavia.epaassdk.core.EvroVioProvider;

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
    /**
     * After a boot the background service comes back up from the app's last start, without the app, and initializes
     * the SDK again with what that start stored: the VPN gets its configuration (the revoked-VPN notification) back.
     */
    @Test
    public void theBackgroundServiceStartsAgainAfterABoot() throws Exception {
        play(String.join("\n", StartCommandTest.INITIALIZED, "evrovio_background_service stopService"));
        EvroVioProvider.config = null; // as in the new process after a boot
        String out = play(String.join("\n",
                "broadcast android.intent.action.BOOT_COMPLETED",
                "evrovio_background_service stopService"));
        String afterBoot = out.substring(out.indexOf("> broadcast android.intent.action.BOOT_COMPLETED"),
                out.lastIndexOf("> evrovio_background_service stopService"));
        assertTrue(out, afterBoot.contains("service started: com.lantavia.evrovio.background_service.EvrovioSdkBackgroundService"
                + " ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED"));
        assertTrue(out, !afterBoot.contains("service stopped"));
        assertEquals(71, (int) EvroVioProvider.config.getVpnConfig().getRevokedNotification().getSecond());
    }
}
