package time.base;

import org.joda.convert.ToString;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.MutableDateTime;
import org.joda.time.g_2;

import timeformat.DateFormats;

public abstract class AbstractInstantBase
  implements g_2 {
  public DateTime toDateTime() {
    return new DateTime(t(), getZone());
  }

  @Override
  public boolean c0(g_2 other) {
    // Delegates to isBeforeMillis, using the value obtained from other.
    return isBeforeMillis(org.joda.time.c_2.g(other));
  }

  @Override
  public int compareTo(g_2 other) {
    if (this == other) {
      return 0;
    }
    // Ordering uses t() alone and ignores v(). compareTo can therefore return 0 where equals
    // returns false.
    long otherMillis = other.t();
    long l = t();
    if (l == otherMillis) {
      return 0;
    }
    // An explicit comparison avoids the overflow that subtracting two longs could cause.
    return l < otherMillis ? -1 : 1;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof g_2)) {
      return false;
    }
    obj = (g_2) obj;
    return (t() == ((g_2) obj).t()) && (org.joda.time.field.d_2.a(v(), ((g_2) obj).v()));
  }

  public DateTimeZone getZone() {
    return v().q();
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit t() into an int by XOR of its halves, then adds v()'s hash, matching the
    // two things equals checks.
    return (int) (t() ^ t() >>> 32) + v().hashCode();
  }

  public boolean isBeforeMillis(long millis) {
    return t() < millis;
  }

  public MutableDateTime toMutableDateTime() {
    return new MutableDateTime(t(), getZone());
  }

  @Override
  public Instant m0() {
    return new Instant(t());
  }

  @Override
  @ToString
  public String toString() {
    return DateFormats.defaultFormatter().format(this);
  }

  protected AbstractInstantBase() {}
}
