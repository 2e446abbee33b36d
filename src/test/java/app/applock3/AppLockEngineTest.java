package app.applock3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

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

import lockscreen.LockContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/**
 * The lock itself: with the feature licensed, overlays allowed and an app locked, PollingService's
 * engine shows the lock screen (the applock layout with its PIN input) when the locked app comes
 * to the foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockEngineTest {

    private static final String MAIL = "com.example.mail";

    private ServiceController<PollingService> polling;

    @After
    public void tearDown() {
        // The service stops as Android stops it, which disposes its lock engine.
        if (polling != null) polling.destroy();
        AppLockCommandsDispatcher.INSTANCE.dispose();
        // The next test's clock starts again: an unlock here must not hold back its locks.
        AppLockEngine.lastUnlockTime = 0;
    }

    @Test
    public void lockedAppInForegroundShowsTheLockScreen() {
        Application app = startWithMailLocked();
        // The locked app comes to the foreground: the usage events the aggregator polls say so.
        foreground(app, MAIL);

        // With biometrics on (the default) the hybrid engine opens its empty activity over the app.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HybridController.EmptyActivity.class.getName(), started.getComponent().getClassName());
        Activity lock = Robolectric.buildActivity(HybridController.EmptyActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View pinInput = lock.findViewById(applock.R.id.pin_input);
        assertNotNull("no lock screen", pinInput);
    }

    @Test
    public void lockedAppBackBeforeItsLockAttachedStaysCovered() {
        Application app = startWithMailLocked();
        // The user leaves the locked app before its lock's view attaches, then comes back to it.
        foreground(app, MAIL);
        shadowOf(app).getNextStartedActivity();
        foreground(app, "com.example.notes");
        foreground(app, MAIL);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("no lock shown again", started);
        Activity lock = Robolectric.buildActivity(HybridController.EmptyActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("lock hidden on attach", lock.isFinishing());
    }

    @Test
    public void digitRowKeysTypeThePin() {
        Application app = startWithMailLocked();
        // A PIN the app stored earlier (its hash and length): one digit is no unlock yet.
        app.getSharedPreferences("GLOBAL_SHARED_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("PREF_PASSWORD_MD5", "0f1e2d3c4b5a69788796a5b4c3d2e1f0").putInt("PREF_PASSWORD_LEN", 4).commit();
        foreground(app, MAIL);
        Activity lock = Robolectric.buildActivity(HybridController.EmptyActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView pinInput = lock.findViewById(applock.R.id.pin_input);

        // A hardware keyboard's digit row sends KEYCODE_1 to the lock screen's view.
        View screen = pinInput;
        while (!(screen.getParent() instanceof LockContainer)) screen = (View) screen.getParent();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
        assertEquals("1", pinInput.getText().toString());
    }

    /** Event times: in the past, one apart, so each event is queried in order whatever the clock's pace. */
    private static long eventTime = System.currentTimeMillis() - 60_000;

    private static void foreground(Application app, String packageName) {
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(packageName, ++eventTime,
                UsageEvents.Event.ACTIVITY_RESUMED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Application startWithMailLocked() {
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
        polling = Robolectric.buildService(PollingService.class, new Intent("restart")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return app;
    }
}
