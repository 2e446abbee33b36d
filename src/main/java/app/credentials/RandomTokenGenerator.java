/*
 * Returns 16 bytes from one shared SecureRandom as URL-safe Base64 with no padding or wrapping,
 * which is 22 characters (128 bits at 6 bits per character, rounded up).
 */
package app.credentials;

import android.util.Base64;

import java.security.SecureRandom;

public final class RandomTokenGenerator {
  private static final SecureRandom random = new SecureRandom();
  public static String generateToken() {
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
  }
}
