package usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Process;

import com.lantavia.evrovio.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowUsageStatsManager;

import start.ChannelCall;

/** getUsageStats on the app's "oabd" channel, as the Dart side calls it. */
@RunWith(RobolectricTestRunner.class)
public class UsageStatsHandlerTest {

    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    private void usageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        Shadows.shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                activity.getPackageName(), mode);
    }

    private static Map<String, Object> range(Object start, Object end) {
        Map<String, Object> args = new HashMap<>();
        args.put("startMillis", start);
        args.put("endMillis", end);
        return args;
    }

    @Test
    public void getUsageStatsAnswersTheTimePerApp() throws Exception {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        UsageStatsManager usm = (UsageStatsManager) activity.getSystemService(Context.USAGE_STATS_SERVICE);
        Shadows.shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.game")
                        .setFirstTimeStamp(1000L).setLastTimeStamp(5000L).setTotalTimeInForeground(4000L).build());

        String answer = ChannelCall.send(dart, "oabd", "getUsageStats", range(0L, 10_000L));

        assertTrue(answer, answer.startsWith("success "));
        JSONArray stats = new JSONArray(answer.substring("success ".length()));
        assertEquals("com.example.game", stats.getJSONObject(0).getString("packageName"));
        assertEquals(4000L, stats.getJSONObject(0).getLong("totalTimeInForeground"));
    }

    // rules

    @Test
    public void withoutUsageAccessTheCallIsRefused() {
        usageAccess(AppOpsManager.MODE_IGNORED);
        String answer = ChannelCall.send(dart, "oabd", "getUsageStats", range(0L, 10_000L));
        assertTrue(answer, answer.startsWith("error usageAccessPermissionNotGranted"));
    }

    @Test
    public void missingOrIntegerMillisAreMissingParams() {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        assertTrue(ChannelCall.send(dart, "oabd", "getUsageStats", range(0L, null))
                .startsWith("error missingRequiredParams"));
        assertTrue(ChannelCall.send(dart, "oabd", "getUsageStats", range(0, 10))
                .startsWith("error missingRequiredParams"));
    }
}
