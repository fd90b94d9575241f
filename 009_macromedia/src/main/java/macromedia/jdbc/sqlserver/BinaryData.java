package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.ByteArrayData;
import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.sqlserverutil.UtilException;

public class BinaryData extends ByteArrayData implements ValueEncoder{
  private final int fixedLength;

  /**
   * Constructs a fixed-length BinaryData.
   *
   * @param con The BaseConnection for which this BinaryData is being constructed.
   */
  public BinaryData(BaseConnection con, int length) {
    super(con, 163, length);
    fixedLength = length;
  }
  
  
  /**
   * Read an array of bytes prefixed by a number indicating how many bytes.
   */
  @Override
  public void encode(TdsTokenReader reader) throws SQLException {
    try {
      ConnectionInfo intReader = reader.tokenStream;
      
      int realLength = intReader.readUnsignedShort();
      if ( realLength == 0xFFFF) {
        isNull = true;
      }
      else {
        intReader.readBytes(data, 0, realLength);
        while (realLength < fixedLength) {
          data[realLength++] = 0;
        }
        dataLength = fixedLength;
        isNull = false;
      }
    }
    catch (UtilException ex) {
        throw connection.getExceptions().toSQLException(ex);
    }
  }
  
  
  /**
   * Skip the value in the column. data is ignored.
   */
  @Override
  public void encodeValue(TdsTokenReader reader) throws SQLException {
    try {
      ConnectionInfo intReader = reader.tokenStream;
      int length = intReader.readUnsignedShort();  
      if (length != 0xFFFF) {
        intReader.skip(length);
      }
    } 
    catch (UtilException ex) {
        throw connection.getExceptions().toSQLException(ex);
    }
  }
  
  /**
   * Read the specified number of bytes and pad to the fixed length.
   */
  @Override
  public void encodeWithScale(TdsTokenReader reader, int maxLength) throws SQLException {
    try {
      ConnectionInfo intReader = reader.tokenStream;
      intReader.readBytes(data, 0, maxLength);
      while (maxLength < fixedLength) {
        data[maxLength++] = 0;
      }
      dataLength = fixedLength;
      isNull = false;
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
    if (null == value) {
      isNull = true;
    }
    else {
      int dataLength = value.length;

      // Expand the object byte array if necessary.
      if (dataLength > data.length) {
        data = new byte[dataLength];
      }
      System.arraycopy(value, 0, data, 0, dataLength);
      while (dataLength < fixedLength) {
        data[dataLength++] = 0;
      }
      this.dataLength = dataLength;
      isNull = false;
    }
  }


}
