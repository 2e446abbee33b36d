package encoding;

import android.util.Base64;

/**
 * Turns bytes into text for the JSON bodies sent to the URL-check cloud (Base64, one line).
 */
public final class ByteEncoder {
    private ByteEncoder() {
    }

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
