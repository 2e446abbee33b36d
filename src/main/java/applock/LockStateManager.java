package applock;

import android.os.SystemClock;

import org.json.JSONObject;

/**
 * State of the lock screen across its views: wrong PINs towards the lockout, the lockout start
 * (elapsed-realtime ms, 0 when none), failed attempts towards an intruder photo, and the photos
 * taken while the app stays locked; the event id and payload a PIN set from the cloud resends with.
 */
public final class LockStateManager {

    /** How long input stays blocked after too many wrong PINs. */
    public static final long LOCKOUT_DURATION = 30_000L;
    /** Wrong PINs in a row that start a lockout. */
    public static final int MAX_PIN_FAILURES = 5;

    private static LockStateManager instance;

    private int pinFailures;
    private int failedAttempts;
    private int photoCount;
    private long lockoutStart;
    private String recoverySecret;
    private JSONObject recoveryChannel;

    private LockStateManager() {}

    public static synchronized LockStateManager getInstance() {
        if (instance == null) instance = new LockStateManager();
        return instance;
    }

    /** A full-length PIN was typed and was wrong: the input starts over, the failure counts. */
    public synchronized void resetAttempts() {
        pinFailures++;
    }

    public synchronized boolean shouldShowLockout() {
        return pinFailures >= MAX_PIN_FAILURES || isLockedOut();
    }

    public synchronized boolean isLockedOut() {
        return lockoutStart != 0L && SystemClock.elapsedRealtime() < lockoutStart + LOCKOUT_DURATION;
    }

    public synchronized long getLockoutStart() {
        return lockoutStart;
    }

    /** Starting a lockout (non-zero) clears the wrong-PIN count; 0 ends it. */
    public synchronized void setLockoutStart(long start) {
        lockoutStart = start;
        if (start != 0L) pinFailures = 0;
    }

    public synchronized void incrementAttempts() {
        failedAttempts++;
    }

    public synchronized int getFailedAttempts() {
        return failedAttempts;
    }

    /** An intruder photo was started: the count of failed attempts starts over. */
    public synchronized void clearPhotoState() {
        failedAttempts = 0;
        photoCount++;
    }

    public synchronized int getPhotoCount() {
        return photoCount;
    }

    public synchronized void clearPhotos() {
        photoCount = 0;
    }

    /** After a successful unlock nothing counts against the next lock. */
    public synchronized void resetAfterUnlock() {
        pinFailures = 0;
        failedAttempts = 0;
        lockoutStart = 0L;
    }

    public synchronized String getRecoverySecret() {
        return recoverySecret;
    }

    public synchronized void setRecoverySecret(String secret) {
        recoverySecret = secret;
    }

    public synchronized JSONObject getRecoveryChannel() {
        return recoveryChannel;
    }

    public synchronized void setRecoveryChannel(JSONObject channel) {
        recoveryChannel = channel;
    }
}
