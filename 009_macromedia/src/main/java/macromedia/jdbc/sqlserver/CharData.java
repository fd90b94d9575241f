package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.CharArrayData;
import macromedia.jdbc.sqlserverbase.ColumnMetadata;
import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.sqlserverutil.ByteCodec;
import macromedia.sqlserverutil.UtilException;

public class CharData extends CharArrayData implements ValueEncoder {
  ByteCodec transliterator;
  final int precision;
  
  /**
   * Constructor - create a char value of the specified column.
   */
  CharData(BaseConnection con, ColumnMetadata cm) {
    super(con, 54, cm.getPrecision());
    transliterator = cm.getTransliterator(con.getCharsetInfo());
    precision = cm.getPrecision();
  }
  
  /**
   * Given length and encoding, create a char value of those parms
   */
  public CharData(BaseConnection con, int length, ByteCodec transliterator) {
    super(con, 53, length);
    
    // Hold the converter used to decode the bytes of this column.
    this.transliterator = transliterator;
    this.precision = length;
  }

  /**
   * Read a column from the stream, A byte array prefixed by an integer byte length.
   */
  @Override
  public void encode(TdsTokenReader reader)  throws SQLException {
    try {
      ConnectionInfo unicodeReader = reader.tokenStream;
      
      int realLength = unicodeReader.readUnsignedShort();
      if (realLength == 0xFFFF) {
        isNull = true;
      }
      else {
        // Set this column's charset converter on the token stream for the read.
        unicodeReader.transliterator = this.transliterator;

        // Read the bytes and perform conversion.
        int newLength = unicodeReader.readChars(realLength, data);

        // Restore the connection's default charset converter.
        unicodeReader.transliterator = reader.connection.charsetConverter;  

        while (newLength < precision) {
          data[newLength++] = ' ';
        }
        this.dataLength = newLength;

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
   * Read the data, limiting ourselves to a maximum length of specified amount.
   */
  @Override
  public void encodeWithScale(TdsTokenReader reader, int maxLength)  throws SQLException {
    try {
      ConnectionInfo intReader = reader.tokenStream;
      
      // Set this column's charset converter on the token stream for the read.
      intReader.transliterator = this.transliterator;
      
      // Read the bytes and perform conversion.
      int newLength = intReader.readChars(maxLength, data);

      // Restore the connection's default charset converter.
      intReader.transliterator = reader.connection.charsetConverter;  
      
      while (newLength < precision) {
        data[newLength++] = ' ';
      }
      this.dataLength = newLength;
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
    try {
      if (null == value) {
        isNull = true;
      }
      else {
        // Convert bytes and transfer them to data array.
        int newLength = transliterator.decode(value, 0, value.length, data, 0);

        // Blank pad the data as needed
        while (newLength < precision) {
          data[newLength++] = ' ';
        }
        this.dataLength = newLength;
        isNull = false;
      }
    }
    catch (UtilException ex) {
            throw connection.getExceptions().toSQLException(ex);

    }    
  }
}
