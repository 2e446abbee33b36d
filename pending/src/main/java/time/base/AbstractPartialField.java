package time.base;

import org.joda.convert.ToString;
import org.joda.time.e_2;

/**
 * Week, month and year-of-era getters, each reading a field of v() at t().
 */
public abstract class AbstractPartialField
  extends AbstractInstantBase
  implements e_2 {
  public int getWeekOfYear() {
    return v().f().c(t());
  }

  public int getMonthOfYear() {
    return v().q0().c(t());
  }

  public int getYearOfEra() {
    return v().E0().c(t());
  }

  @Override
  @ToString
  public String toString() {
    return super.toString();
  }

  protected AbstractPartialField() {}
}
