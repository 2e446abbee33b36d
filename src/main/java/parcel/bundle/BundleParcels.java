package parcel.bundle;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;
import androidx.versionedparcelable.VersionedParcelable;

public class BundleParcels {

  private BundleParcels() {}

  public static Parcelable toParcelable(final VersionedParcelable versionedParcelable) {
    return new ParcelImpl(versionedParcelable);
  }

  /**
   * Only ParcelImpl wrappers are accepted; anything else, null included, throws
   * IllegalArgumentException.
   */
  public static <T extends VersionedParcelable> T fromParcelable(final Parcelable parcelable) {
    if (!(parcelable instanceof ParcelImpl)) {
      throw new IllegalArgumentException("Invalid parcel");
    }

    // Unchecked cast: a mismatched T fails at the caller's assignment, not here.
    @SuppressWarnings("unchecked")
    final T ret = (T)((ParcelImpl)parcelable).getVersionedParcel();
    return ret;
  }

  /**
   * Extract a VersionedParcelable from inside a Bundle.
   *
   * @param bundle Bundle in which the VersionedParcelable is stored
   * @param key Key to look up in the bundle
   * @return VersionedParcelable stored at that key or null.
   */
  public static <T extends VersionedParcelable> T getParcelable(Bundle bundle, String key) {
    // Any RuntimeException, such as a non-Bundle stored under key, gives null, the same as an
    // absent key.
    try {
      final Bundle innerBundle = (Bundle)bundle.getParcelable(key);

      if (null == innerBundle) {
        return null;
      }

      // The class loader is set before reading so the nested parcelable can be resolved when the
      // bundle is unparceled.
      innerBundle.setClassLoader(BundleParcels.class.getClassLoader());
      // Key "a" must match the one used in putParcelable.
      final Parcelable parcelable = innerBundle.getParcelable("a");
      return fromParcelable(parcelable);
    } catch (final RuntimeException e) {
      return null;
    }
  }

  /**
   * Write a VersionedParcelable into a Bundle.
   *
   * @param bundle Bundle to write into
   * @param key Key to use to store the stub
   * @param stub VersionedParcelable to store
   */
  public static void putParcelable(Bundle bundle, String key, VersionedParcelable stub) {
    // A null stub writes nothing, so any earlier value at key stays in place.
    if (stub == null) {
      return;
    }

    final Bundle innerBundle = new Bundle();
    innerBundle.putParcelable("a", toParcelable(stub));
    bundle.putParcelable(key, innerBundle);
  }
}
