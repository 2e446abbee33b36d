/*
 * Combines the app-version key from SignatureFactory with the night-mode bits of the current
 * configuration, so cached images differ between light and dark mode as well as across versions.
 * equals and hashCode use both parts, matching the bytes fed to the digest.
 */
package app.cache;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Util;

import android.content.Context;
import android.content.res.Configuration;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public final class UiModeSignature implements Key {

  public static Key create(Context context) {
    final Key signature = SignatureFactory.getSignature(context);

    int uiModeFlag = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

    final UiModeSignature signatureWithUiMode = new UiModeSignature(uiModeFlag, signature);

    return signatureWithUiMode;
  }

  private final int uiMode;

  private final Key key;

  private UiModeSignature(int uiMode, Key modelIdentifierKey) {
    this.uiMode = uiMode;
    this.key = modelIdentifierKey;
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    key.updateDiskCacheKey(messageDigest);
    // Appends the mode as four big-endian bytes after the wrapped key's bytes, so the same version
    // in another night mode yields a different digest.
    messageDigest.update(ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(uiMode).array());
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof UiModeSignature) {
      UiModeSignature other = (UiModeSignature) o;

      return uiMode == other.uiMode && key.equals(other.key);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Util.hashCode(key, uiMode);
  }
}
