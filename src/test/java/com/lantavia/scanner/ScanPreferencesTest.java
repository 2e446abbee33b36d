package com.lantavia.scanner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanPreferencesTest {

    @Test
    public void legacyMountSettingIsMigratedOnce() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences legacy = context.getSharedPreferences("LANTAVIA_SETTINGS", Context.MODE_PRIVATE);
        legacy.edit().putString("SCAN_SD_MOUNT_STATUS", "OFF").apply();

        ScanPreferences prefs = ScanPreferences.getInstance(context);

        assertFalse(prefs.isOnMount());
        assertTrue(prefs.isOnInstall());
        assertFalse(legacy.contains("SCAN_SD_MOUNT_STATUS"));
    }
}
