/*
 * Locks the screen, optionally after setting a new password, and plays a looping alarm at full
 * alarm-stream volume, restoring the saved volume when stopped. On first creation it takes the
 * policy manager and admin component from the InternalSettingsManager singleton, so that singleton
 * must exist before getInstance is called here. The volume from before the alarm is saved into
 * that singleton's prefs and read back from there.
 */
package com.lantavia.antitheft.sdk;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import app.storage.BdUtils;

public class LockManager {

    private static LockManager instance = null;

    private DevicePolicyManager policyManager = null;
    private ComponentName adminComponent = null;
    private InternalSettingsManager settings = null;

    private AudioManager audioManager = null;
    private MediaPlayer mediaPlayer = null;

    private Context context = null;

    /**
     * Only the first context is kept; later calls ignore their argument.
     */
    public static LockManager getInstance(Context context) {
        if (instance == null) {
            instance = new LockManager(context);
        }
        return instance;
    }

    private boolean lockScreenNow() {
        try {
            // Saves the current maximum time to lock, sets it to 1 around lockNow, then puts the
            // saved value back. Any exception is logged and reported as false.
            long timeToLock = policyManager.getMaximumTimeToLock(adminComponent);
            policyManager.setMaximumTimeToLock(adminComponent, 1);
            policyManager.lockNow();
            policyManager.setMaximumTimeToLock(adminComponent, timeToLock);
        } catch (Exception e) {
            BdUtils.logThrowable(e);
            return false;
        }
        return true;
    }

    int lockWithPassword(String password, boolean enableAlarm) {

        // Returns 702 when there is no policy manager or the admin is not active.
        if (policyManager == null || !settings.isDeviceAdminActive()) {
            return 702;
        }

        // With a password, it is reset first (failures ignored), then the alarm optionally starts,
        // then the screen locks; the result is 200 on success and 703 if locking threw. Without a
        // password the screen still locks, but no alarm starts and 706 is returned whatever the
        // outcome.
        if (password != null) {

            try {
                policyManager.resetPassword(password, 0);
            } catch (SecurityException|IllegalStateException e) {
                // Ignored: the screen is locked anyway
            }

            if (enableAlarm) {
                startAlarm();
            }

            return lockScreenNow() ? 200 : 703;
        } else {
            lockScreenNow();
            return 706;
        }
    }

    @SuppressWarnings("deprecation")
    public boolean startAlarm() {
        try {
            if(audioManager == null)
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if(audioManager == null)
                return false;

            // Remember the current STREAM_ALARM volume before raising it to the maximum
            int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            int initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            settings.setAlarmVolume(initialVolume);

            // An existing player means the alarm is already running, so a second call builds no
            // new player and returns true.
            if(mediaPlayer == null) {

                // With no sound file set, this returns false before the volume is raised, so the
                // stream volume stays as it was.
                if (settings.alarmSoundFile == null) {
                    return false;
                }
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVol, 0);
                // The path is looked up in the app's assets, and the descriptor's offset and
                // declared length select the sound's bytes within the package.
                AssetFileDescriptor assetFileDescriptor = context.getAssets().openFd(settings.alarmSoundFile);

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(
                        assetFileDescriptor.getFileDescriptor(),
                        assetFileDescriptor.getStartOffset(),
                        assetFileDescriptor.getDeclaredLength()
                );
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.prepare();

                // Loop the alarm sound continuously
                mediaPlayer.setLooping(true);

                // Start Alarm
                mediaPlayer.start();
            }
        } catch (IllegalStateException | IOException | IllegalArgumentException e) {
            // Setup failures are reported as false rather than thrown.
            return false;
        }

        return true;
    }

    @SuppressWarnings("deprecation")
    public boolean stopAlarm() {
        try {
            // With no player there is nothing to stop, and true is returned.
            if(mediaPlayer != null)
            {
                if(mediaPlayer.isPlaying()) {
                    // Stop Alarm
                    mediaPlayer.stop();
                }

                // Release Alarm
                mediaPlayer.release();
                // Clearing the field lets the next startAlarm build a fresh player.
                mediaPlayer = null;

                if(audioManager == null)
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                if(audioManager == null)
                    return false;

                // Restores the volume saved by startAlarm, or 1 if none was ever saved.
                int currentVolume = settings.getAlarmVolume();
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);
            }
        } catch (IllegalStateException e) {
            BdUtils.logError("ATSDK", "ATSDK - LockManager - stopScreaming: " + e.toString());
            return false;
        }

        return true;
    }

    private LockManager(Context context) {
        settings = InternalSettingsManager.getInstance();
        this.context = context;

        policyManager = settings.getPolicyManager();
        adminComponent = settings.getAdminComponent();
    }
}
