// Stand-in for the vendor's oracle.sql.NUMBER: a numeric SQL value.
package oracle.sql;

public class NUMBER extends Datum {
  private static final long serialVersionUID = 1L;

  public NUMBER(Number value) {
    super(value);
  }
}
