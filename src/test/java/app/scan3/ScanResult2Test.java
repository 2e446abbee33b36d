package app.scan3;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanResult2Test {

    @Test
    public void packageNameSurvivesJsonRoundTrip() throws Exception {
        ScanResult2 result = ScanResult2.fromJson(new JSONObject("{\"result\":0.5,\"pkg\":\"com.example.app\"}"));

        assertEquals("com.example.app", ScanResult2.fromJson(result.toJson()).getPackageName());
    }
}
