package com.vallazo.nativencrkeyption;

import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * getKey when the native generation reports an error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyGeneratorTest.FailingNativeKeyGenerator.class)
public class KeyGeneratorTest {

    /** The native library's answer when generation fails: some bytes, and error code 14. */
    @Implements(KeyGenerator.class)
    public static class FailingNativeKeyGenerator {
        @Implementation
        protected byte[] generate(Context context) {
            return new byte[32];
        }

        @Implementation
        protected int getError() {
            return 14;
        }

        @Implementation
        protected String getErrorString() {
            return "generation failed";
        }
    }

    @Test
    public void failedKeyIsNotKeptForLaterCalls() throws Exception {
        java.lang.reflect.Field cached = KeyGenerator.class.getDeclaredField("cachedKey");
        cached.setAccessible(true);
        cached.set(null, null); // no key from an earlier test
        Context context = RuntimeEnvironment.getApplication();
        assertThrows(KeyGenerator.KeyGenerationException.class, () -> new KeyGenerator().getKey(context, true));
        assertThrows(KeyGenerator.KeyGenerationException.class, () -> new KeyGenerator().getKey(context, true));
    }
}
