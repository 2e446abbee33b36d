package com.lantavia.antitheft.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.connect.LoginManager;
import app.events.EventBridge;

import com.lantavia.epaassdk.antitheft.ANTITHEFT;
import com.lantavia.epaassdk.antitheft.AntitheftCommandsDispatcher;
import com.lantavia.epaassdk.core.EvroVioConfig;
import com.lantavia.epaassdk.core.EvroVioProvider;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * EVT_ON_STATE_CHANGE: the handler listens to the anti-theft state while the feature is on. Its own class (own
 * process): the handler keeps its first listener for the life of the process.
 */
@RunWith(RobolectricTestRunner.class)
public class AntitheftStateEventsTest {

    @Test
    public void stateChangesGoOutAsEventsOnlyWhileTheFeatureIsOn() {
        start.AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        EvroVioProvider.INSTANCE.setData(app, "partner", "partner.security", "sender", "nimbus01");
        EvroVioProvider.INSTANCE.config = new EvroVioConfig();
        LoginManager.init(app, "partner.security", "partner", "key");
        List<Integer> reasons = new ArrayList<>();
        EventBridge.INSTANCE.registerDelegate(event -> {
            if (event instanceof ANTITHEFT.EVT_ON_STATE_CHANGE) reasons.add(((ANTITHEFT.EVT_ON_STATE_CHANGE) event).getReason());
            return Unit.INSTANCE;
        });
        AntitheftCommandsDispatcher.INSTANCE.setEnabledState(true);
        shadowOf(Looper.getMainLooper()).idle();

        new DeviceAdminStatusReceiver().onEnabled(app, new Intent());
        AntitheftCommandsDispatcher.INSTANCE.setEnabledState(false);
        new DeviceAdminStatusReceiver().onDisabled(app, new Intent());
        assertEquals(List.of(717), reasons);
    }
}
