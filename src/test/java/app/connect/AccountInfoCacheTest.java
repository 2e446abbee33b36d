package app.connect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lantavia.epaassdk.cloudcomm.AccountApi;
import com.lantavia.epaassdk.cloudcomm.AccountInfo;
import com.lantavia.epaassdk.core.EvroVioResponse;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.StartCommandTest;

/** The account info the Dart side reads is the stored one for 24 hours after it was fetched, then fetched again. */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoCacheTest {
    @Test
    public void storedInfoServesForADayThenTheCloudIsAsked() throws Exception {
        StartCommandTest.play(String.join("\n",
                "evrovio_background_service startService",
                "evrovio initialize {\"appId\":\"com.lantavia.security\",\"partnerId\":\"partner\",\"firebaseId\":\"1234\",\"clientId\":\"3f6c1a2e-8b4d-4e9a-b7c5-0d2e9f1a6b38\"}",
                "wait 1000",
                "evrovio login {\"token\":\"token-ana\"}"));
        ConnectPrefs.getInstance().setConnectUserName("Ana, as stored");
        try {
            assertEquals("Ana, as stored", accountName());
            DateTimeUtils.setCurrentMillisOffset(TimeUnit.HOURS.toMillis(25));
            assertEquals("Ana Pop", accountName());
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @SuppressWarnings("unchecked")
    private static String accountName() throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<>();
        AccountApi.INSTANCE.getAccountInfo(response -> {
            answer.set(response);
            return null;
        }, false);
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ((EvroVioResponse.Success<AccountInfo>) answer.get()).getResponse().getName();
    }
}
