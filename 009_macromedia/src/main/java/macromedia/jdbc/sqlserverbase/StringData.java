/*
 * Holds a value as a Java String and converts it on request to the other JDBC types. The setters
 * and read replace the string and isNull together and clear valueInArray and valueArray, while
 * populate copies from another BaseData. Numeric, boolean, date and time getters parse the text,
 * most after trimming it; they return null, false or zero for a null value and turn any failure
 * other than an SQLException into exception 6024. Stream, reader and Clob getters wrap the text,
 * with wrapReaders deciding whether readers get a LengthLimitedReader.
 */
package macromedia.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;
import macromedia.sqlserverutil.ByteCodec;
import macromedia.sqlserverutil.AsciiStreams;

public class StringData extends BaseData {
    private static String footprint = "$Revision: #2 $";
    protected String data;
    // whether character readers are wrapped in a LengthLimitedReader
    private boolean wrapReaders = true;

    public StringData() {
        type = 10;
    }

    @Override
    public void setWrapEnabled(boolean trueOrFalse) {
        wrapReaders = trueOrFalse;
    }

    @Override
    public void populate(BaseData rawData) throws SQLException {
        super.populate(rawData);

        if (!isNull) {
            // A StringData source hands over its string directly; any other source is converted
            // through its getString with no length limit (-1).
            if (rawData instanceof StringData)
                data = ((StringData) rawData).data;
            else
                data = rawData.getString(-1, connection.exceptions);
        }

        // The type is forced to 10 whatever kind of data the value came from.
        type = 10;
    }

    @Override
    protected void loadValueFromArray() throws SQLException {
        // Element 0 holds the value; a null element marks SQL NULL.
        String p = (String) valueArray[0];
        if (p == null)
            isNull = true;
        else
            isNull = false;
        data = p;
    }

    @Override
    public void setData(int datatype, Object data) throws SQLException {
        // The type is stored as given, without the supportsType check that setNull makes.
        type = datatype;
        valueInArray = false;
        valueArray = null;

        if (data == null) {
            isNull = true;
            this.data = null;
        } else {
            isNull = false;
            // A non-String argument fails here with a ClassCastException.
            this.data = (String) data;
        }
    }

    @Override
    public void setData(Object data) throws SQLException {
        // Takes the type from the object through getTypeOf, then follows the two-argument path.
        int type = getTypeOf(data);
        setData(type, data);
    }

    @Override
    public void setNull(int type) throws SQLException {
        // Unsupported types are rejected with SQLState HY000 before any field changes.
        if (!supportsType(type))
            throw new SQLException("It is a development-time error to specify this type to 'setNull' " +
                    "on this BaseData object.", "HY000");
        isNull = true;
        this.type = type;
        data = null;

        valueInArray = false;
        valueArray = null;
    }

    @Override
    public void setNull() {
        // Unlike setNull(int), this keeps the current type.
        isNull = true;
        data = null;
        valueInArray = false;
        valueArray = null;
    }

    @Override
    public void setString(String dataval) throws SQLException {
        // The type becomes 10 even when the value is null.
        type = 10;

        valueInArray = false;
        valueArray = null;

        if (dataval == null) {
            isNull = true;
            data = null;
        } else {
            isNull = false;
            data = dataval;
        }
    }

    @Override
    public Object getObject() throws SQLException {
        if (isNull)
            return null;
        return data;
    }

    @Override
    public InputStream getBinaryStream(int maxLength, BaseConnection parent, BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return null;

        // The length passed on is data.length(), a count of characters.
        InputStream stream = AsciiStreams.fromString(data);
        // track length for the length-limited stream
        int length = data.length();

        // Any stream not already a BinaryStreamValue2 is wrapped, so the cast below always
        // succeeds; a maxLength of -1 leaves the limit the constructor set.
        if (stream != null) {
            if (!(stream instanceof BinaryStreamValue2))
                stream = new BinaryStreamValue2(stream, length, parent, exceptions);

            // Update the 'maxLength'
            if (maxLength != -1) {
                BinaryStreamValue2 mVal = (BinaryStreamValue2) stream;
                mVal.limit = maxLength;
            }
        }

        return stream;
    }

    @Override
    public InputStream getBinaryStream(int maxLength, BaseConnection parent, BaseExceptions exceptions, boolean bShouldBeCached) throws SQLException {
        // Behaves like the overload above; bShouldBeCached is not consulted.
        if (isNull)
            return null;

        InputStream stream = AsciiStreams.fromString(data);
        // track length for the length-limited stream
        int length = data.length();

        if (stream != null) {
            if (!(stream instanceof BinaryStreamValue2))
                stream = new BinaryStreamValue2(stream, length, parent, exceptions);

            // Update the 'maxLength'
            if (maxLength != -1) {
                BinaryStreamValue2 mVal = (BinaryStreamValue2) stream;
                mVal.limit = maxLength;
            }
        }

        return stream;
    }

    @Override
    public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return null;
        try {
            // Whitespace is trimmed first, so " 12.50 " yields 12.50.
            return new BigDecimal(data.trim());
        } catch (Exception e) {
            // NumberFormatException and any other non-SQL failure become exception 6024.
            if (e instanceof SQLException)
                throw (SQLException) e;
            throw exceptions.getException(6024);
        }
    }

    @Override
    public boolean getBoolean(BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return false;

        String valStr;

        // Type 10 reads the raw string; any other type goes through getString, which a subclass
        // may override.
        if (type == 10) {
            valStr = data.trim();
        } else {
            valStr = getString(-1, exceptions).trim();
        }

        boolean returnVal;

        // Matching ignores case after trimming: " T " and "1" give true, "f" gives false, and
        // "yes" raises 6024.
        if (valStr.equalsIgnoreCase("true") || valStr.equalsIgnoreCase("t") || valStr.equalsIgnoreCase("1")) {
            returnVal = true;
        } else if (valStr.equalsIgnoreCase("false") || valStr.equalsIgnoreCase("f") || valStr.equalsIgnoreCase("0")) {
            returnVal = false;
        } else {
            throw exceptions.getException(6024);
        }
        return (returnVal);
    }

    @Override
    public byte getByte(BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return 0;

        try {
            // Only -128 to 127 parse; "200" fails and becomes 6024.
            return (byte) Byte.parseByte(data.trim());
        } catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;
            throw exceptions.getException(6024);
        }
    }

    @Override
    public byte[] getBytes(int maxLength, ByteCodec m, BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return null;


        byte b[] = stringToBytes(data, m,  exceptions);
        // maxLength counts bytes of the encoded result, not characters: 10 bytes with maxLength 4
        // returns the first 4. A maxLength of -1 means no limit.
        if (maxLength == -1 || b.length <= maxLength) {
            return b;
        } else {
            byte truncB[] = new byte[maxLength];
            System.arraycopy(b, 0, truncB, 0, maxLength);
            return truncB;
        }
    }

    @Override
    public java.io.Reader getCharacterStreamReader(int maxLength, BaseConnection parent, BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return null;

        java.io.Reader reader = new StringReader(data);
        // track length for the LengthLimitedReader
        int length = data.length();

        // With wrapReaders false the plain StringReader is returned and maxLength is ignored.
        if (reader != null && wrapReaders) {
            if (!(reader instanceof LengthLimitedReader))
                reader = new LengthLimitedReader(reader, length, parent, exceptions);

            if (maxLength != -1) {
                LengthLimitedReader lReader = (LengthLimitedReader) reader;
                // The reader limit is half of maxLength, so 100 allows 50 and an odd value rounds
                // down.
                lReader.limit = maxLength / 2;
            }
        }

        return reader;
    }

    @Override
    public java.io.Reader getCharacterStreamReader(int maxLength, BaseConnection parent, BaseExceptions exceptions, boolean bShouldBeCached) throws SQLException {
        if (isNull)
            return null;

        java.io.Reader reader = new StringReader(data);
        // track length for the LengthLimitedReader
        int length = data.length();

        if (reader != null && wrapReaders) {
            if (!(reader instanceof LengthLimitedReader))
                reader = new LengthLimitedReader(reader, length, parent, exceptions);

            if (maxLength != -1) {
                LengthLimitedReader lReader = (LengthLimitedReader) reader;
                lReader.limit = maxLength / 2;
            }
        }

        return reader;
    }

    @Override
    public short getShort(BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return 0;

        try {
            // Values outside -32768 to 32767 fail and become 6024.
            return (short) Short.parseShort(data.trim());
        } catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;
            throw exceptions.getException(6024);
        }
    }

    @Override
    public int getInteger(BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return 0;

        try {
            // Integer.parseInt accepts only an optional sign and decimal digits, so "1.0" fails
            // with 6024.
            return (int) Integer.parseInt(data.trim());
        } catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;
            throw exceptions.getException(6024);
        }
    }

    @Override
    public long getLong(BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return 0;

        try {
            return (long) parseLongValue(data.trim());
        } catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;
            throw exceptions.getException(6024);
        }
    }

    @Override
    public float getFloat(BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return (float) 0.0;

        try {
            // Float.valueOf also accepts forms such as "1e3", "NaN" and "Infinity".
            return (float) Float.valueOf(data.trim()).floatValue();
        } catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;
            throw exceptions.getException(6024);
        }
    }

    @Override
    public double getDouble(BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return 0.0;

        try {
            // Unlike the other parsers, the string is passed untrimmed, leaving whitespace
            // handling to parseDoubleValue.
            return parseDoubleValue(data);
        } catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;
            throw exceptions.getException(6024);
        }
    }

    @Override
    public String getStringNoConvert() throws SQLException {
        // Returns the field directly, with no null check or truncation.
        return data;
    }

    @Override
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return null;

        String val = data;

        // Now truncate if needed
        if (maxLength != -1 && val.length() > maxLength) {
            val = val.substring(0, maxLength);
        }

        return val;
    }

    @Override
    public java.sql.Date getDate(int maxLength, BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return null;

        try {
            // Date.valueOf expects yyyy-[m]m-[d]d; its IllegalArgumentException becomes 6024.
            return java.sql.Date.valueOf(data.trim());
        } catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;
            throw exceptions.getException(6024);
        }
    }

    @Override
    public java.sql.Time getTime(int maxLength, BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return null;

        try {
            // Time.valueOf expects hh:mm:ss.
            return java.sql.Time.valueOf(data.trim());
        } catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;
            throw exceptions.getException(6024);
        }
    }

    @Override
    public TimestampValue getTimestamp(int maxLength, BaseExceptions exceptions) throws SQLException {

        // A maxLength of -9999 selects the connection-free parse of the trimmed text, with errors
        // mapped to 6024. Any other maxLength parses the untrimmed text with the connection and
        // lets its exceptions through. maxLength sets no length limit here.
        if (isNull || maxLength == -9999) {
            if (isNull)
                return null;
            try {
                return TimestampValue.parse(data.trim());
            } catch (Exception e) {
                if (e instanceof SQLException)
                    throw (SQLException) e;
                throw exceptions.getException(6024);
            }
        } else {
            return TimestampValue.parse(data, connection);
        }
    }

    @Override
    public Clob getClob(BaseConnection parent, BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return null;

        // Get this as a character stream, and pass it into the CharacterStreamWrapper.
        // The reader is fetched without the LengthLimitedReader wrapping.
        wrapReaders = false;
        // The flag is set back straight after the call, so later reader requests are wrapped
        // again.
        java.io.Reader reader = getCharacterStreamReader(-1, parent, exceptions);
        wrapReaders = true;
        CharacterStreamWrapper clob = new CharacterStreamWrapper(exceptions, reader);
        return new ClobAdapter(clob, parent, exceptions);
    }

    @Override
    public void write(DataWriter writer) throws SQLException {
        // A null value is written as the int -1 instead of a string.
        if (isNull)
            writer.writeInt(-1);
        else
            writer.writeString(data);
    }

    @Override
    public void read(DataReader reader) throws SQLException {
        String p = reader.readString();
        // A null string from the reader is treated as SQL NULL.
        if (p == null) {
            isNull = true;
            data = null;
        } else {
            data = p;
            isNull = false;
        }
        valueInArray = false;
        valueArray = null;
    }

}
