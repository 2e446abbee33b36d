package cloud.dalvetec;

import accessibility.AccessibilityMonitor;

import accessibility.TimingConfig;

import core.AppContext;

import reporting.ErrorReporter;

import app.platform.Logger;

import app.screen.ScreenMonitor;

import app.lambada.DeviceMonitor;

import app.lambada.control.Classifier;

import app.lambada.control.LambadaControl;

import app.policy.ControlStageConfig;

import app.storage.NetworkUtils;

import android.os.SystemClock;

import cloud.CloudCommException;

import cloud.DispatchClient;

import cloud.MessageCategory;

import com.lantavia.lambada.cs.CleanState;
import com.lantavia.lambada.service.LambadaObserverLogic;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.action.ActionRunner;

/**
 * Sends the control request describing device state and applies the returned remote configuration.
 * Sends are rate limited through the static lastSendTime.
 */
public class CloudRequester {

    /**
     * Static, so all requesters share the time of the last decoded response. It stays 0 until the
     * first one.
     */
    private static long lastSendTime;
    private final ReentrantLock sendLock = new ReentrantLock();
    private final AppContext appContext;
    private final ControlStageConfig settings;
    private final ErrorReporter errorReporter;
    private final Logger logger;
    private final String tag;
    /**
     * Stays true until a response arrives, which lets the very first request bypass the rate
     * limit.
     */
    private boolean firstSend;

    CloudRequester(AppContext appContext, ControlStageConfig settings) {
        errorReporter = ErrorReporter.getInstance();
        logger = Logger.getInstance();
        tag = logger.getTag(this);
        this.appContext = appContext;
        this.settings = settings;
        firstSend = true;
    }

    private JSONObject buildRequestPayload() {
        JSONObject request = new JSONObject();
        String[] desiredPerms = null;
        // If collecting these values fails, the error is reported and the request is still built,
        // without "mp".
        try {
            desiredPerms = LambadaControl.collectValues(appContext);
        } catch (Exception e) {
            errorReporter.report(e);
        }

        try {
            request.put("s", MessageCategory.CONTROL.getCode());
            request.put("d", DeviceMonitor.getInstance().getDeviceIdentifier());
            request.put("v", Classifier.getVersion());
            request.put("cs", true);

            request.put("sendingDisabled", settings.isActivationUnrestricted());

            CleanState cs = CleanState.getInstance(appContext);
            request.put("inCleanState", cs.isInCleanState());
            request.put("cmac", cs.getCachedCount());

            boolean bxScanEnabled = settings.isBxScanEnabled();
            request.put("bx_scan", bxScanEnabled);

            boolean enabled = LambadaObserverLogic.getInstance(appContext).isEnabled();
            request.put("bx_alert", enabled);

            boolean gplay = ActionRunner.isPlayScanEnabled();
            request.put("gplay_scan", gplay);
            TimingConfig time = buildRequestInfo();
            AccessibilityMonitor mon = AccessibilityMonitor.getInstance();
            // acc_mf and acc_ever_mf are present only when true, so absence means false.
            if (mon.checkMalfunction(time)) {
                request.put("acc_mf", true);
            }
            if (mon.isMalfunctioning(appContext)) {
                request.put("acc_ever_mf", true);
            }

            if (null != desiredPerms) {
                JSONArray dangerous = new JSONArray();
                // Strips the 19-character "android.permission." prefix, so
                // "android.permission.CAMERA" becomes "CAMERA". Other values pass unchanged.
                for (int j = 0; j < desiredPerms.length; j = j + 1) {
                    dangerous.put(
                            desiredPerms[j].startsWith("android.permission.") ? desiredPerms[j].substring(19) : desiredPerms[j]
                    );
                }
                request.put("mp", dangerous);
            }

            request.put("min", settings.getMinActivation().getHash());
            request.put("max", settings.getMaxActivation().getHash());

        } catch (JSONException e) {
            errorReporter.report(e);
        }
        return request;
    }

    private TimingConfig buildRequestInfo() {
        ScreenMonitor mon = ScreenMonitor.getInstance(appContext);
        Long dlo = mon.getTimeSinceScreenOn();
        Long dlf = mon.getTimeSinceScreenOff();
        // A missing delay becomes 0. lastSendTime is passed as the timeout.
        TimingConfig time = new TimingConfig.Builder(appContext)
                .setStartDelay(dlo != null ? dlo : 0)
                .setRetryDelay(dlf != null ? dlf : 0)
                .setTimeout(lastSendTime)
                .build();
        return time;
    }

    private boolean isSendAllowed(long now, long frequency) {
        // With a frequency of 60000 ms, a new request is allowed once more than 45000 ms have
        // passed since the last decoded response.
        return firstSend || now - lastSendTime > frequency * .75;
    }

    private void postRequest(JSONObject request) {
        DispatchClient dispatch = DispatchClient.getInstance(
                appContext, "https://cloud.example", shouldSendData());
        JSONObject response = null;
        try {
            logger.info(tag, "Sending request");
            response = dispatch.post("lambada", request.toString().getBytes());
        } catch (CloudCommException e) {
            // A communication failure leaves firstSend and lastSendTime unchanged, so the next
            // attempt is not delayed.
            logger.warn(tag, "No internet, couldn't send request");
            return;
        }
        if (null != response) {
            logger.info(tag, "Received response");
            // Only a decoded response updates firstSend and lastSendTime. Failed attempts
            // therefore do not start a new rate-limit window.
            firstSend = false;
            settings.applyRemoteConfig(response);
            lastSendTime = SystemClock.elapsedRealtime();
        } else {
            logger.warn(tag, "Failed decoding response");
        }
    }

    public static boolean shouldSendData() {
        return true;
    }

    void sendRequestAsync() {
        // Each call starts a new thread, and a rate-limit rejection is dropped silently.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendRequest();
                } catch (RetryAfterException e) {
                    // ignored
                }
            }
        }).start();
    }

    void sendRequest() throws RetryAfterException {

        // Checked before taking the lock, so an offline device returns without throwing.
        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            logger.warn(tag, "No internet, won't send request");
            return;
        }

        // A send already in progress makes this call return at once rather than wait.
        if (!sendLock.tryLock()) {
            return;
        }
        try {
            long now = SystemClock.elapsedRealtime();
            long freq = settings.getEventSendingPeriod();
            if (!isSendAllowed(now, freq)) {
                // With lastSendTime 100000, freq 60000 and now 130000, only 30000 ms have elapsed,
                // below 45000, so wait is 30000.
                long wait = lastSendTime + freq - now;
                throw new RetryAfterException(wait, freq);
            }
            postRequest(buildRequestPayload());
        } finally {
            // Releases the lock even when RetryAfterException or a runtime error escapes.
            sendLock.unlock();
        }
    }
}
