/*
 * Turns a 4-byte or 8-byte stored value into a BigDecimal with four implied decimal places,
 * choosing the layout from dataLength.
 */
package macromedia.jdbc.sqlserver;

import java.math.BigDecimal;
import java.sql.SQLException;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BigDecimalBasedData;

public abstract class WideDecimalData extends BigDecimalBasedData {
  static final int LENGTH = 8;
  static final int SCALE = 4;
  static final int PRECISION = 19;
  
  public WideDecimalData(BaseConnection con, int dataType) {
    super(con, dataType, LENGTH, PRECISION, SCALE);
  }

  /**
  * Convert to BigDecimal with four decimal places.
  */
  @Override
  protected BigDecimal nativeToBigDecimal() throws SQLException {
    // Any length other than 4 takes the 8-byte path below.
    if (dataLength == 4) {
      // Get the 32-bit value.
      int value = (data[0] & 0xFF) |
        ((data[1] << 8) & 0x0000FF00) |
        ((data[2] << 16) & 0x00FF0000) |
        (data[3] << 24);
      return BigDecimal.valueOf(value, SCALE);
    }
    else {
      // 8-byte value: high 32 bits first, then low 32 bits.
      long bytes7_4 = (data[0] & 0xFF) |
        ((data[1] << 8) & 0x0000FF00) |
        ((data[2] << 16) & 0x00FF0000) |
        (data[3] << 24);
      long bytes3_0 = (data[4] & 0xFF) |
        ((data[5] << 8) & 0x0000FF00) |
        ((data[6] << 16) & 0x00FF0000) |
        (data[7] << 24);
      // The mask keeps the low word's sign bit out of the high half; e.g. a high word of 1 and a
      // low word of -1 give 0x1FFFFFFFF rather than -1.
      long val64 = ((long) (bytes7_4) << 32) | (bytes3_0 & 0xFFFFFFFFL);
      return BigDecimal.valueOf(val64, SCALE);
    }
  }
}
