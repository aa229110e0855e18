// Stand-in for the vendor's oracle.sql.Datum: one SQL value held in memory.
package oracle.sql;

import java.io.Serializable;

public class Datum implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Holds any Java object, where the real class keeps the value's raw bytes.
   */
  protected final Object value;

  public Datum(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public int intValue() {
    return ((Number) value).intValue();
  }

  public long longValue() {
    return ((Number) value).longValue();
  }

  public double doubleValue() {
    return ((Number) value).doubleValue();
  }

  public String stringValue() {
    return value == null ? null : value.toString();
  }
}
