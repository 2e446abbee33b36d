package time.base;

import org.joda.convert.ToString;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.MutableDateTime;
import org.joda.time.ReadableInstant;

import timeformat.DateFormats;

public abstract class AbstractInstantBase
  implements ReadableInstant {
  public DateTime toDateTime() {
    return new DateTime(getMillis(), getZone());
  }

  @Override
  public boolean isBefore(ReadableInstant other) {
    // Delegates to isBeforeMillis, using the value obtained from other.
    return isBeforeMillis(org.joda.time.DateTimeUtils.getInstantMillis(other));
  }

  @Override
  public int compareTo(ReadableInstant other) {
    if (this == other) {
      return 0;
    }
    // Ordering uses t() alone and ignores v(). compareTo can therefore return 0 where equals
    // returns false.
    long otherMillis = other.getMillis();
    long l = getMillis();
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
    if (!(obj instanceof ReadableInstant)) {
      return false;
    }
    obj = (ReadableInstant) obj;
    return (getMillis() == ((ReadableInstant) obj).getMillis()) && (org.joda.time.field.FieldUtils.equals(getChronology(), ((ReadableInstant) obj).getChronology()));
  }

  public DateTimeZone getZone() {
    return getChronology().getZone();
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit t() into an int by XOR of its halves, then adds v()'s hash, matching the
    // two things equals checks.
    return (int) (getMillis() ^ getMillis() >>> 32) + getChronology().hashCode();
  }

  public boolean isBeforeMillis(long millis) {
    return getMillis() < millis;
  }

  public MutableDateTime toMutableDateTime() {
    return new MutableDateTime(getMillis(), getZone());
  }

  @Override
  public Instant toInstant() {
    return new Instant(getMillis());
  }

  @Override
  @ToString
  public String toString() {
    return DateFormats.defaultFormatter().format(this);
  }

  protected AbstractInstantBase() {}
}
