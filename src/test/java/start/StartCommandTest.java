package start;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.res.SdkArtifacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command's jobs, played as a new user would: each line's answer is checked in the printed session. */
@RunWith(RobolectricTestRunner.class)
public class StartCommandTest {
    @Test
    public void startAnswersTheDartSide() throws Exception {
        String session = String.join("\n",
                "maps_launcher getPlatformVersion",
                "evrovio_background_service startService",
                "evrovio getPluginInfo",
                "evrovio isAndroidProcessRunning",
                "evrovio_events listen",
                "evrovio_events_vpn listen",
                "evrovio_events_antimalware listen",
                "evrovio_events_scam_alert listen",
                "evrovio_callbacks_events listen",
                "evrovio initialize {\"appId\":\"\",\"partnerId\":\"partner\",\"firebaseId\":\"1234\",\"clientId\":\"3f6c1a2e-8b4d-4e9a-b7c5-0d2e9f1a6b38\"}",
                "evrovio initialize {\"appId\":\"com.lantavia.security\",\"partnerId\":\"partner\",\"firebaseId\":\"1234\",\"clientId\":\"3f6c1a2e-8b4d-4e9a-b7c5-0d2e9f1a6b38\"}",
                "evrovio getDeviceId",
                "evrovio noSuchMethod",
                "evrovio_background_service detachServiceFromForeground",
                "evrovio_background_service stopService");
        String out = play(session);
        assertAnswer(out, "maps_launcher getPlatformVersion", "success \"Android ");
        assertAnswer(out, "evrovio_background_service startService", "success true");
        assertAnswer(out, "evrovio getPluginInfo", "success \"SDK Ver:");
        assertAnswer(out, "evrovio isAndroidProcessRunning", "success false");
        assertAnswer(out, "evrovio_events listen", "success null");
        assertAnswer(out, "evrovio_events_vpn listen", "success null");
        assertAnswer(out, "evrovio_events_antimalware listen", "success null");
        assertAnswer(out, "evrovio_events_scam_alert listen", "success null");
        assertAnswer(out, "evrovio_callbacks_events listen", "success null");
        assertAnswer(out, "evrovio initialize {\"appId\":\"\"", "error invalidAppId");
        assertAnswer(out, "evrovio initialize {\"appId\":\"com.lantavia.security\"", "success true");
        assertAnswer(out, "evrovio getDeviceId", "success \"");
        assertAnswer(out, "evrovio noSuchMethod", "notImplemented");
        assertAnswer(out, "evrovio_background_service stopService", "success true");
        assertTrue(out, out.contains("service stopped: com.lantavia.evrovio.background_service.EvrovioSdkBackgroundService"));
    }

    /**
     * Mandatory handlers see every call; an optional one only when its SDK artifact is listed (a blank entry
     * is dropped): with app-lock-sdk blanked, its method is not implemented while scam alert's still answers.
     */
    @Test
    public void optionalHandlersAnswerOnlyForListedSdks() throws Exception {
        int at = Arrays.asList(SdkArtifacts.DEPENDENCIES).indexOf("app-lock-sdk");
        SdkArtifacts.DEPENDENCIES[at] = "";
        String out;
        try {
            out = play(String.join("\n",
                    "evrovio_background_service startService",
                    "evrovio getPluginInfo",
                    "evrovio isPinSet",
                    "evrovio isFeatureOnZenlaVex",
                    "evrovio_background_service stopService"));
        } finally {
            SdkArtifacts.DEPENDENCIES[at] = "app-lock-sdk";
        }
        assertAnswer(out, "evrovio getPluginInfo", "success \"SDK Ver:");
        assertAnswer(out, "evrovio isPinSet", "notImplemented");
        assertAnswer(out, "evrovio isFeatureOnZenlaVex", "error ");
    }

    /**
     * startService with its permanent notification, then initialize with the revoked-VPN notification, each a map as
     * the Dart side sends it: the VPN, scam alert and chat protection take their configuration from them.
     */
    public static final String INITIALIZED = String.join("\n",
            "evrovio_background_service startService {\"permanentServiceNotificationSettings\":" + notification(70) + "}",
            "evrovio initialize {\"appId\":\"com.lantavia.security\",\"partnerId\":\"partner\",\"firebaseId\":\"1234\","
                    + "\"clientId\":\"3f6c1a2e-8b4d-4e9a-b7c5-0d2e9f1a6b38\",\"revokedVpnNotification\":" + notification(71) + "}");

    private static String notification(int id) {
        return "{\"id\":" + id + ",\"title\":\"Security\",\"message\":\"On\",\"iconResName\":\"ic_foreground\",\"iconResDefType\":"
                + "\"drawable\",\"channelSettings\":{\"id\":\"service\",\"name\":\"Service\",\"description\":\"-\",\"shouldShowBadge\":false}}";
    }

    /**
     * Plays the session's lines through the start command and returns what it printed. A Runnable among them runs
     * once the lines before it are played (the device's own state changing between them).
     */
    public static String play(Object... steps) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        InputStream stdin = System.in;
        System.setProperty("start.session", "true");
        List<InputStream> parts = new ArrayList<>();
        for (Object step : steps) {
            parts.add(step instanceof Runnable ? new InputStream() {
                public int read() {
                    ((Runnable) step).run();
                    return -1;
                }
            } : new ByteArrayInputStream((step + "\n").getBytes(StandardCharsets.UTF_8)));
        }
        System.setIn(new SequenceInputStream(Collections.enumeration(parts)));
        StartSession.out = new PrintStream(printed, true, "UTF-8");
        try {
            new StartSession().run();
        } finally {
            System.setIn(stdin);
            System.clearProperty("start.session");
            StartSession.out = System.out;
        }
        String out = printed.toString("UTF-8");
        System.out.println(out);
        return out;
    }

    /** The first printed line after the echoed request starts with the expected answer. */
    static void assertAnswer(String out, String request, String answer) {
        int at = out.indexOf("> " + request);
        assertTrue("no request " + request + " in\n" + out, at >= 0);
        String rest = out.substring(out.indexOf('\n', at) + 1);
        String next = rest.lines().filter(l -> !l.startsWith("Intent = ")).findFirst().orElse("");
        assertTrue(request + " answered " + next, next.startsWith(answer));
    }
}
