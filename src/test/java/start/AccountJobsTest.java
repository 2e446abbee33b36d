package start;

import static org.junit.Assert.assertTrue;
import static start.StartCommandTest.assertAnswer;
import static start.StartCommandTest.play;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account jobs through the start command, against the connect-cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String START = String.join("\n",
            "evrovio_background_service startService",
            "evrovio initialize {\"appId\":\"com.lantavia.security\",\"partnerId\":\"partner\",\"firebaseId\":\"1234\",\"clientId\":\"3f6c1a2e-8b4d-4e9a-b7c5-0d2e9f1a6b38\"}",
            "wait 1000");
    // Sessions share the JVM's static state (a process would not): each one leaves logged out.
    private static final String END = "evrovio logout {\"end\":true}\nevrovio_background_service stopService";
    // A push's content (app_fields) that deletes the account.
    private static final String ACCOUNT_DELETED = "{\"app_fields\":{\"event\":\"account_deleted\",\"event_params\":{},"
            + "\"connect_target\":{\"device_id\":\"d\",\"app_id\":\"partner.com.lantavia.security\"},"
            + "\"connect_source\":{\"device_id\":\"s\",\"app_id\":\"x\"}}}";

    /**
     * Before login an app anomaly call is answered NotLoggedIn; a token the cloud does not know is WrongCredentials; the
     * right one logs in until logout; a partner code logs in too.
     */
    @Test
    public void loginLogoutAndPartnerLogin() throws Exception {
        String out = play(String.join("\n", START,
                "evrovio isPelriDorAvailable",
                "evrovio login {\"token\":\"wrong\"}",
                "evrovio login {\"token\":\"token-ana\"}",
                "evrovio isLoggedIn",
                "evrovio logout",
                "evrovio isLoggedIn {\"after\":\"logout\"}",
                "evrovio partnerLogin {\"code\":\"unknown\",\"providerId\":\"p\"}",
                "evrovio partnerLogin {\"code\":\"code-ana\",\"providerId\":\"p\"}",
                "evrovio isLoggedIn {\"after\":\"partnerLogin\"}", END));
        assertAnswer(out, "evrovio isPelriDorAvailable", "error notLoggedIn");
        assertAnswer(out, "evrovio login {\"token\":\"wrong\"}", "error wrongCredentials");
        assertAnswer(out, "evrovio login {\"token\":\"token-ana\"}", "success true");
        assertAnswer(out, "evrovio isLoggedIn\n", "success true");
        assertAnswer(out, "evrovio logout", "success true");
        assertAnswer(out, "evrovio isLoggedIn {\"after\":\"logout\"}", "success false");
        assertAnswer(out, "evrovio partnerLogin {\"code\":\"unknown\"", "error -1");
        assertAnswer(out, "evrovio partnerLogin {\"code\":\"code-ana\"", "success 200");
        assertAnswer(out, "evrovio isLoggedIn {\"after\":\"partnerLogin\"}", "success true");
    }

    /**
     * Account info, subscription (never active on the stand-in), device id, push registration, and a push that
     * deletes the account, handed on by the Dart side and then delivered by Firebase.
     */
    @Test
    public void accountSubscriptionDeviceAndPush() throws Exception {
        String out = play(String.join("\n", START,
                "evrovio login {\"token\":\"token-ana\"}",
                "evrovio getAccountInfo",
                "evrovio getSubscription {\"appId\":\"com.lantavia.security\"}",
                "evrovio checkSubscription {\"appId\":\"com.lantavia.security\"}",
                "evrovio getSubscriptionFeatures",
                "evrovio getDeviceId",
                "evrovio registerForPushNotifications {\"pushNotificationsConfig\":{\"pushDestinations\":[],\"pushPayloadNotificationTypes\":[],\"pushPayloadNotificationSubTypes\":[],\"pushPayloadEventTypes\":[]}}",
                "evrovio handlePush {\"payload\":" + ACCOUNT_DELETED + "}",
                "wait 1000",
                "evrovio isLoggedIn {\"after\":\"handlePush\"}",
                "evrovio login {\"token\":\"token-ana\",\"again\":true}",
                "broadcast com.google.android.c2dm.intent.RECEIVE {\"content\":" + JSONObject.quote(ACCOUNT_DELETED) + "}",
                "wait 1000",
                "evrovio isLoggedIn", END));
        assertAnswer(out, "evrovio getAccountInfo", "success \"{");
        assertTrue(out.contains("ana.pop@example.com"));
        assertAnswer(out, "evrovio getSubscription", "error noSubscription");
        assertAnswer(out, "evrovio checkSubscription", "error noSubscription");
        assertAnswer(out, "evrovio getSubscriptionFeatures", "success \"[]\"");
        assertAnswer(out, "evrovio getDeviceId", "success \"e");
        assertAnswer(out, "evrovio registerForPushNotifications", "success true");
        assertAnswer(out, "evrovio handlePush", "success true");
        assertAnswer(out, "evrovio isLoggedIn {\"after\":\"handlePush\"}", "success false");
        assertAnswer(out, "evrovio login {\"token\":\"token-ana\",\"again\"", "success true");
        assertAnswer(out, "evrovio isLoggedIn\n", "success false");
    }

    /** Analytics still post after a feature call refused (no subscription): at once by trackEventNow, cached ones by flushKarma. */
    @Test
    public void analyticsPostAfterARefusedFeatureCall() throws Exception {
        play(""); // starts the session's stand-in cloud, which the analytics config names
        String out = play(String.join("\n", START,
                "evrovio login {\"token\":\"token-ana\"}",
                "evrovio isPinSet",
                "evrovio initKarma {\"karmaConfig\":{\"sensorName\":\"security_android\",\"displayName\":\"Security\",\"kURL\":\""
                        + StartSession.server.getBaseUrl() + "karma/input\",\"productKeepAlive\":false},\"isStaging\":true}",
                "evrovio trackEventNow {\"eventName\":\"m_now_check\"}",
                "evrovio trackEvent {\"eventName\":\"m_flush_check\"}",
                "wait 1000",
                "evrovio flushKarma",
                "wait 2000", END));
        assertAnswer(out, "evrovio isPinSet", "error noSubscription");
        assertAnswer(out, "evrovio flushKarma", "success true");
        List<String> posted = StartSession.server.getKarmaCloud().eventNames();
        assertTrue(posted.toString(), posted.containsAll(Arrays.asList("m_now_check", "m_flush_check")));
    }

    /** Cloud requests from the Dart side: a 200 answers the body as it came, whether it holds a result or an error. */
    @Test
    public void cloudRequests() throws Exception {
        String out = play(String.join("\n", START,
                "evrovio login {\"token\":\"token-dan\"}",
                "evrovio cloudRequest {\"host\":\"\",\"service\":\"connect/user_info\",\"method\":\"getInfo\",\"params\":{}}",
                "evrovio cloudRequestDoRest {\"host\":\"\",\"service\":\"connect/user_info\",\"method\":\"getInfo\",\"params\":{},\"doRest\":false}",
                "evrovio cloudRequest {\"host\":\"\",\"service\":\"connect/nosuch\",\"method\":\"x\",\"params\":{}}", END));
        assertAnswer(out, "evrovio cloudRequest {\"host\":\"\",\"service\":\"connect/user_info\"", "success \"{");
        assertTrue(out.contains("dan.ionescu@example.com"));
        assertAnswer(out, "evrovio cloudRequestDoRest", "success \"{");
        assertAnswer(out, "evrovio cloudRequest {\"host\":\"\",\"service\":\"connect/nosuch\"", "success \"{");
        assertTrue(out.contains("-32601"));
    }
}
