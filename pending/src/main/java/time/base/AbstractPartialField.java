package time.base;

import org.joda.convert.ToString;
import org.joda.time.ReadableDateTime;

/**
 * Week, month and year-of-era getters, each reading a field of v() at t().
 */
public abstract class AbstractPartialField
  extends AbstractInstantBase
  implements ReadableDateTime {
  public int getWeekOfYear() {
    return getChronology().weekOfWeekyear().get(getMillis());
  }

  public int getMonthOfYear() {
    return getChronology().monthOfYear().get(getMillis());
  }

  public int getYearOfEra() {
    return getChronology().yearOfEra().get(getMillis());
  }

  @Override
  @ToString
  public String toString() {
    return super.toString();
  }

  protected AbstractPartialField() {}
}
