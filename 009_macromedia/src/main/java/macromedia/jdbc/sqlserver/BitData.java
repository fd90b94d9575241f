package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.ByteData;
import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.sqlserverutil.UtilException;

public class BitData extends ByteData implements ValueEncoder {

  /**
   * Constructs a BitData.
   *
   * @param con The BaseConnection for which this BitData is being constructed.
   */
  public BitData(BaseConnection con) {
    super(con, 71);
    isNull = false;
  }
  
  @Override
  public void encode(TdsTokenReader reader) throws SQLException 
  {
    try {
    byteValue = reader.tokenStream.readByte();
    }
    catch (UtilException ex) {
        throw connection.getExceptions().toSQLException(ex);
    }
  }
  
  /**
   * Skip a byte of data.
   */
  @Override
  public void encodeValue(TdsTokenReader reader) throws SQLException 
  {
    try {
    reader.tokenStream.skip(1);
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
  public void encodeWithScale(TdsTokenReader reader, int maxLength) throws SQLException 
  {
    encode(reader);
  }
  
  /**
   * Given a byte array, set the value in the BaseData object.
   */
  @Override
  public void encodeBytes(TdsTokenReader reader, byte[] value) throws SQLException {
    byteValue = value[0];
  }

}
