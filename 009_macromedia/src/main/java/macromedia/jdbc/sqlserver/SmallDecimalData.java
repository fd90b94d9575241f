/*
 * Turns a 4-byte stored value into a BigDecimal with four implied decimal places; subclasses
 * supply the data type code.
 */
package macromedia.jdbc.sqlserver;

import java.math.BigDecimal;
import java.sql.SQLException;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BigDecimalBasedData;

public abstract class SmallDecimalData extends BigDecimalBasedData {
  static final int LENGTH = 4;
  static final int SCALE = 4;
  static final int PRECISION = 10;
  
  public SmallDecimalData(BaseConnection con, int dataType) {
    super(con, dataType, LENGTH, PRECISION, SCALE);
  }

  /**
  * Convert to BigDecimal.
  */
  @Override
  protected BigDecimal nativeToBigDecimal() throws SQLException {
    // Bytes are little-endian and data[3] is left unmasked so its sign carries; e.g. bytes 10 27
    // 00 00 give 10000, which scale 4 turns into 1.0000.
    int value = (data[0] & 0xFF) |
      ((data[1] << 8) & 0x0000FF00) |
      ((data[2] << 16) & 0x00FF0000) |
      (data[3] << 24);
    return BigDecimal.valueOf(value, SCALE);
  }
}
