package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.LongData;
import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.sqlserverutil.UtilException;

public class VariantData extends LongData implements ValueEncoder {
  /**
   * Constructs a VariantData.
   *
   * @param con The BaseConnection for which this VariantData is being constructed.
   */
  public VariantData(BaseConnection con) {
    super(con, 60);
  }

  /**
   * Read an integer value prefixed by its length in bytes; a length of 0 means null.
   */
  @Override
  public void encode(TdsTokenReader reader) throws SQLException 
  {
    try {
      ConnectionInfo intReader = reader.tokenStream;
      short length = intReader.readUnsignedByte();
      if (length == 0) {
        // Null value
        isNull = true;
        longValue = 0L;
      } else {
        isNull = false;
        // Read number
        if (length == 1) {
          longValue = intReader.readUnsignedByte();
        }
        else if (length == 2) {
          longValue = intReader.readShort();
        }
        else {
          if (length == 4) {
            longValue = intReader.readInt();
          } else {
            longValue = intReader.readLong();
          }
        }
      }
    }
    catch (UtilException ex) {
        throw connection.getExceptions().toSQLException(ex);

    }    
  }
  
  /**
   * Not supported for this type.
   */
 @Override
 public void encodeWithScale(TdsTokenReader reader, int columnSize) throws SQLException 
 {
     throw new SQLException(
        "It is a development-time error to call 'readVariantData' on this BaseData object.",
        "HY000" );
   }
  
  /**
   * Skip a column value.
   */
  @Override
  public void encodeValue(TdsTokenReader reader) throws SQLException 
  {
    try {
      ConnectionInfo intReader = reader.tokenStream;
      short length = intReader.readUnsignedByte();
      if (length != 0) {
        intReader.skip(length);
      }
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
        if (null == value || value.length == 0) {
            // Null value
            isNull = true;
            longValue = 0L;
        } else {
            isNull = false;
            int length = value.length;
            if (length == 1) {
                longValue = decodeInt64(value);
            }
            else if (length == 2) {
                longValue = decodeInt64(value);
            }
            else if (length == 4) {
                longValue = decodeInt64(value);
            }
            else {
                longValue = decodeInt64(value);
            }
        }
    }
}
