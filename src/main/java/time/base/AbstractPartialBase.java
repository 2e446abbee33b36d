package time.base;

import org.joda.time.DateTimeFieldType;
import org.joda.time.ReadablePartial;

public abstract class AbstractPartialBase
  implements ReadablePartial, Comparable<ReadablePartial> {
  @Override
  public org.joda.time.DateTimeField getField(int index) {
    return createField(index, getChronology());
  }

  /**
   * Both partials need the same size and the same field type at each index, else
   * ClassCastException. Values are then compared index by index, and the first difference decides.
   * For example, {2020, 5} vs {2020, 7} gives -1.
   */
  public int compareTo(ReadablePartial other) {
    if (this == other) {
      return 0;
    }
    if (size() != other.size()) {
      throw new ClassCastException("ReadablePartial objects must have matching field types");
    }
    int k = size();
    int i = 0;
    while (i < k) {
      if (getFieldType(i) != other.getFieldType(i)) {
        throw new ClassCastException("ReadablePartial objects must have matching field types");
      }
      i += 1;
    }
    k = size();
    i = 0;
    while (i < k) {
      if (getValue(i) > other.getValue(i)) {
        return 1;
      }
      if (getValue(i) < other.getValue(i)) {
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
    if (!(obj instanceof ReadablePartial)) {
      return false;
    }
    obj = (ReadablePartial) obj;
    if (size() != ((ReadablePartial) obj).size()) {
      return false;
    }
    int j = size();
    int i = 0;
    while (i < j) {
      if ((getValue(i) != ((ReadablePartial) obj).getValue(i)) || (getFieldType(i) != ((ReadablePartial) obj).getFieldType(i))) {
        return false;
      }
      i += 1;
    }
    // Matching field types and values are not enough: v() must also match.
    return org.joda.time.field.FieldUtils.equals(getChronology(), ((ReadablePartial) obj).getChronology());
  }

  @Override
  public int hashCode() {
    int j = size();
    int i = 157;
    int k = 0;
    while (k < j) {
      // Seeded with 157 and mixed with 23 per field, so field order affects the hash. v()'s hash
      // is added at the end.
      i = (i * 23 + getValue(k)) * 23 + getFieldType(k).hashCode();
      k += 1;
    }
    return i + getChronology().hashCode();
  }

  @Override
  public DateTimeFieldType getFieldType(int index) {
    return createField(index, getChronology()).getType();
  }

  protected AbstractPartialBase() {}

  /**
   * Maps an index to a field for the given chronology. Both s0 and D0 rely on it.
   */
  protected abstract org.joda.time.DateTimeField createField(int index, org.joda.time.Chronology chronology);
}
