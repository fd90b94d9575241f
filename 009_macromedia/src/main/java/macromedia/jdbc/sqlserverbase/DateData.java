/*
 * Exposes date column values that are held as raw bytes in data and dataLength from
 * NativeDataValue, leaving subclasses to decode those bytes. Every date, timestamp, string and
 * object getter funnels into one of two abstract conversions. The caller's Calendar is passed
 * through when a getter receives one, and null is passed otherwise. The checked getters return
 * null for SQL NULL, let SQLExceptions through and turn any other exception into exception 6024
 * from the supplied BaseExceptions. The NoConvert variants call the conversions directly, with
 * neither the null check nor that mapping. Byte access hands out a new array copied from the
 * stored bytes.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;
import macromedia.sqlserverutil.ByteCodec;

public abstract class DateData extends NativeDataValue {

    private static String footprint = "$Revision: #1 $";

    /**
     * Passes connection, type and i unchanged to NativeDataValue; this class adds no state of its
     * own.
     */
    public DateData(BaseConnection connection, int type, int i){
        super(connection, type, i );
    }

    @Override
    public Object getObject() throws SQLException {
        // The object form of a non-null value is the java.sql.Date built without a calendar, not a
        // timestamp.
        if (isNull)
            return null;
        else
            return convertNativeToDate(null);
    }

    @Override
    public byte[] getBytesNoConvert() throws SQLException {
        // The caller gets a fresh array holding the first dataLength bytes, so changing it leaves
        // data untouched.
        byte[] bytes = new byte[dataLength];
        System.arraycopy(data, 0, bytes, 0, dataLength);
        return bytes;
    }

    @Override
    public byte[] getBytes(int maxLength, ByteCodec bc, BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return null;

        int len;
        try {
            len = dataLength;
            // A maxLength of -1 means no limit; with dataLength 8 and maxLength 4, only the first
            // 4 bytes are copied.
            if (maxLength != -1 && len > maxLength)
                len = maxLength;

            byte[] bytes = new byte[len];
            System.arraycopy(data, 0, bytes, 0, len);
            return bytes;
        }
        catch(Exception e) {
            // Only SQLExceptions pass through unchanged; anything else, such as a failing array
            // copy, surfaces as exception 6024.
            if (e instanceof SQLException)
                throw (SQLException)e;
            else
                throw exceptions.getException(6024);
        }
    }

    @Override
    public String getStringNoConvert() throws SQLException {
        return convertNativeToDate(null).toString();
    }

    @Override
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException {

        if (isNull)
            return null;

        try {
            String s = convertNativeToDate(null).toString();
           // Truncation counts characters of the date's string form, so a 10-character string with
           // maxLength 4 keeps its first 4 characters.
           if (maxLength != -1 && s.length() > maxLength)
                s = s.substring(0, maxLength);
            return s;
        }
        catch(Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            else
                throw exceptions.getException(6024);
        }
    }

    @Override
    public TimestampValue getTimestampNoConvert() throws SQLException {

        return convertNativeToBaseTimestamp(null);
    	}

    @Override
    public TimestampValue getTimestamp(int maxLength, BaseExceptions exceptions)  throws SQLException {

        if (isNull)
            return null;

        try {
            return convertNativeToBaseTimestamp(null);
        }
        catch(Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            else
                throw exceptions.getException(6024);
        } // catch
    }

    @Override
    public TimestampValue getTimestamp(int maxLength, java.util.Calendar cal, BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return null;

        try {
            // The caller's calendar is handed to the subclass conversion, which decides how it
            // shapes the result.
            return convertNativeToBaseTimestamp(cal);
        }
        catch(Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            else
                throw exceptions.getException(6024);
        } // catch
    }

    @Override
    public java.sql.Date getDateNoConvert() throws SQLException {
        return convertNativeToDate(null);
    }

    @Override
    public java.sql.Date getDate(int maxLength, BaseExceptions exceptions) throws SQLException {

        if (isNull)
            return null;

        try {
            return convertNativeToDate(null);
        }
        catch(Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            else
                throw exceptions.getException(6024);
        } // catch
    }

    @Override
    public java.sql.Date getDate(int maxLength, java.util.Calendar cal, BaseExceptions exceptions) throws SQLException {

        if (isNull)
            return null;

        try {
            return convertNativeToDate(cal);
        }
        catch(Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            else
                throw exceptions.getException(6024);
        } // catch
    }

    /**
     * Subclasses decode data into these two forms, and every getter here without a calendar
     * parameter passes null.
     */
    protected abstract TimestampValue convertNativeToBaseTimestamp(java.util.Calendar cal);
    protected abstract java.sql.Date convertNativeToDate(java.util.Calendar cal);
}
