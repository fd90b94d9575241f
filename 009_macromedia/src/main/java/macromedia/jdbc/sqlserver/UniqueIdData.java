package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.ByteData;
import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.sqlserverutil.UtilException;

public class UniqueIdData extends ByteData implements ValueEncoder {
  /**
   * Constructs an UniqueIdData.
   *
   * @param con The BaseConnection for which this UniqueIdData is being constructed.
   */
  public UniqueIdData(BaseConnection con) {
    super(con, 72);
  }


  @Override
  public void encode(TdsTokenReader reader) throws SQLException 
  {
    try {
      ConnectionInfo intReader = reader.tokenStream;
      short length = intReader.readUnsignedByte();
      if (length == 0) {
        // Null value
        isNull = true;
        byteValue = 0;
      } else {
        isNull = false;
        // Read value
        byteValue = intReader.readByte();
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
      byteValue = 0;
    } else {
      isNull = false;
      byteValue = value[0];
    }
  }

}
