package app.applock3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.applock2.AppLockCommandHandlerTest;
import app.connect.LoginManager;
import app.storage.LicenseManager;

import com.lantavia.applock.sdk.PollingService;
import com.lantavia.applock.sdk.ui.HybridController;
import com.lantavia.epaassdk.applock.APP_LOCK;
import com.lantavia.epaassdk.applock.AppLockCommandsDispatcher;
import com.lantavia.epaassdk.core.EvroVioConfig;
import com.lantavia.epaassdk.core.EvroVioProvider;

import java.time.Duration;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * The lock itself: with the feature licensed, overlays allowed and an app locked, PollingService's
 * engine shows the lock screen (the applock layout with its PIN input) when the locked app comes
 * to the foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockEngineTest {

    private static final String MAIL = "com.example.mail";

    @After
    public void tearDown() {
        AppLockCommandsDispatcher.INSTANCE.dispose();
    }

    @Test
    public void lockedAppInForegroundShowsTheLockScreen() {
        start.AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        EvroVioProvider.INSTANCE.setData(app, "partner", "partner.security", "sender", "nimbus01");
        EvroVioProvider.INSTANCE.config = new EvroVioConfig();
        LoginManager.init(app, "partner.security", "partner", "key");
        AppLockCommandHandlerTest.installLauncherApp(app, MAIL);
        AppLockCommandHandlerTest.installLauncherApp(app, "com.example.notes");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        AppLockCommandsDispatcher.INSTANCE.sendCommand(new APP_LOCK.CMD_LOCK_APP(MAIL, r -> Unit.INSTANCE));
        shadowOf(Looper.getMainLooper()).idle();
        // The subscription gave the feature its licence.
        LicenseManager.getInstance().setLicenseStatus(true);

        // The polling worker starts the service with the action of the refresh; its engine lets no
        // lock through in the first 500 ms after an unlock (none yet: time 0).
        Robolectric.buildService(PollingService.class, new Intent("restart")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The locked app comes to the foreground: the usage events the aggregator polls say so.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(MAIL, System.currentTimeMillis(),
                UsageEvents.Event.ACTIVITY_RESUMED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // With biometrics on (the default) the hybrid engine opens its empty activity over the app.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HybridController.EmptyActivity.class.getName(), started.getComponent().getClassName());
        Activity lock = Robolectric.buildActivity(HybridController.EmptyActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View pinInput = lock.findViewById(applock.R.id.pin_input);
        assertNotNull("no lock screen", pinInput);
    }
}
