package app.cache;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * Default "always equal" implementation of {@link Key} that can be used when no signature is
 * required for data
 */
public final class EmptySignature implements Key {
  /**
   * equals is not overridden, so all users share this one instance, which makes every
   * EmptySignature compare equal.
   */
  private static final EmptySignature INSTANCE = new EmptySignature();

  public static EmptySignature getInstance() {
    return INSTANCE;
  }

  private EmptySignature() {}

  /**
   * Adds nothing to the digest, so only the other key parts decide the disk key.
   */
  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    // Do nothing.
  }

  @Override
  public String toString() {
    return "EmptySignature";
  }
}
