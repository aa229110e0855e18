// Stand-in for the vendor's oracle.spatial.type.SdoNumberArray: a number array SQL value. It is
// Serializable so that it reaches an H2 alias bound with setObject.
package oracle.spatial.type;

import java.io.Serializable;

import oracle.sql.NUMBER;

public class SdoNumberArray implements Serializable {
  private static final long serialVersionUID = 1L;

  private final NUMBER[] array;

  public SdoNumberArray(NUMBER[] array) {
    this.array = array;
  }

  public NUMBER[] getArray() {
    return array;
  }
}
