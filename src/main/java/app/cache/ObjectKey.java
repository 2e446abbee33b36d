package app.cache;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

/** A basic {@link Key} that wraps an {@link Object}. */
public final class ObjectKey implements Key {

  private final Object value;

  public ObjectKey(Object object) {
    // A null value is rejected here, so later methods need no null checks.
    this.value = Preconditions.checkNotNull(object);
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    // The disk key uses toString in Key.CHARSET, while equals and hashCode use the value
    // itself. Values that are equal should print the same text.
    messageDigest.update(value.toString().getBytes(Key.CHARSET));
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof ObjectKey) {
      ObjectKey other = (ObjectKey) o;
      return value.equals(other.value);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return "ObjectKey{" +
        "object=" + value +
        '}';
  }
}
