package sms;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsMessage2Test {

    private static String code(String sender) {
        return new SmsMessage2(sender, "hi", 1, 0, null, 0, 0L, 0).getAddressCountryCode();
    }

    /** The calling code is read with its own length: one, two or three digits. */
    @Test
    public void countryCodeHasItsOwnLength() {
        assertEquals("1", code("+12025550123"));
        assertEquals("40", code("+40721000000"));
        assertEquals("353", code("+353851234567"));
    }
}
