package time.base;

import org.joda.time.DateTimeFieldType;
import org.joda.time.i_2;

public abstract class AbstractPartialBase
  implements i_2, Comparable<i_2> {
  @Override
  public org.joda.time.b_2 D0(int index) {
    return createField(index, v());
  }

  /**
   * Both partials need the same size and the same field type at each index, else
   * ClassCastException. Values are then compared index by index, and the first difference decides.
   * For example, {2020, 5} vs {2020, 7} gives -1.
   */
  public int compareTo(i_2 other) {
    if (this == other) {
      return 0;
    }
    if (size() != other.size()) {
      throw new ClassCastException("ReadablePartial objects must have matching field types");
    }
    int k = size();
    int i = 0;
    while (i < k) {
      if (s0(i) != other.s0(i)) {
        throw new ClassCastException("ReadablePartial objects must have matching field types");
      }
      i += 1;
    }
    k = size();
    i = 0;
    while (i < k) {
      if (C(i) > other.C(i)) {
        return 1;
      }
      if (C(i) < other.C(i)) {
        return -1;
      }
      i += 1;
    }
    return 0;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof i_2)) {
      return false;
    }
    obj = (i_2) obj;
    if (size() != ((i_2) obj).size()) {
      return false;
    }
    int j = size();
    int i = 0;
    while (i < j) {
      if ((C(i) != ((i_2) obj).C(i)) || (s0(i) != ((i_2) obj).s0(i))) {
        return false;
      }
      i += 1;
    }
    // Matching field types and values are not enough: v() must also match.
    return org.joda.time.field.d_2.a(v(), ((i_2) obj).v());
  }

  @Override
  public int hashCode() {
    int j = size();
    int i = 157;
    int k = 0;
    while (k < j) {
      // Seeded with 157 and mixed with 23 per field, so field order affects the hash. v()'s hash
      // is added at the end.
      i = (i * 23 + C(k)) * 23 + s0(k).hashCode();
      k += 1;
    }
    return i + v().hashCode();
  }

  @Override
  public DateTimeFieldType s0(int index) {
    return createField(index, v()).H();
  }

  protected AbstractPartialBase() {}

  /**
   * Maps an index to a field for the given chronology. Both s0 and D0 rely on it.
   */
  protected abstract org.joda.time.b_2 createField(int index, org.joda.time.a_2 chronology);
}
