/*
 * Holds a non-null 64-bit value taken from a TDS token stream, either read straight into
 * longValue, decoded from a supplied byte array, or skipped without being stored. Reader failures
 * become SQLExceptions through the connection's exception mapper, and getLong returns the stored
 * long without any scaling.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseExceptions;
import macromedia.jdbc.sqlserverbase.LongData;
import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.sqlserverutil.UtilException;

public class MoneyData extends LongData implements ValueEncoder {

  public MoneyData(BaseConnection con) {
    super(con, 59);
    // The value starts as non-null, and isNull below reports false whatever was read.
    isNull = false;
  }
    
  @Override
  public void encode(TdsTokenReader reader) throws SQLException 
    {
      try {
        longValue = reader.tokenStream.readLong();  
      }
      catch (UtilException ex) {
        throw connection.getExceptions().toSQLException(ex);
      }
    }

  @Override
  public boolean isNull() {
    return false;
  }

  @Override
  public long getLong(BaseExceptions errors) throws SQLException {
    return longValue;
  }
  
  @Override
  public void encodeWithScale(TdsTokenReader reader, int length) throws SQLException 
    {
      // The length argument is ignored, so this reads the same single long as encode.
      encode(reader);
    }
  
  @Override
  public void encodeValue(TdsTokenReader reader) throws SQLException 
    {
      try {
        // Moves past the eight bytes a long takes without storing them, so longValue keeps
        // whatever it held before.
        reader.tokenStream.skip(8);    
      }
      catch (UtilException ex) {
        throw connection.getExceptions().toSQLException(ex);
      }
    }

  /**
   * Given a byte array, set the value in the BaseData object.
   */
  @Override
  public void encodeBytes(TdsTokenReader reader, byte[] value) throws SQLException {
    longValue = decodeInt64(value);
  }

}
