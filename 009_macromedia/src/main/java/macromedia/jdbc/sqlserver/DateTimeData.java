package macromedia.jdbc.sqlserver;

import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.GregorianCalendar;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseExceptions;
import macromedia.jdbc.sqlserverbase.TimestampBasedData;
import macromedia.jdbc.sqlserverbase.TimestampValue;

public class DateTimeData extends TimestampBasedData {
  private int nanos;
  private int days;
  private int seconds;
  private int millis;
  GregorianCalendar calendar;
  
  protected static final int LENGTH = 8;
  protected static final int SCALE = 3;

  public DateTimeData(BaseConnection con, int dataType) {
    super (con, dataType, SCALE, LENGTH);
  }

  /**
   * Convert the native datetime to a timestamp value.
   */
  @Override
  protected TimestampValue nativeToBaseTimestamp(Calendar inputCal) throws SQLException {
    unpackDateTime();
    return new TimestampValue(1900, 0, days, 0, 0, seconds, nanos, inputCal);
  }

  @Override
  public java.sql.Date getDate(int maxChars, java.util.Calendar cal, BaseExceptions errors) throws SQLException {
    if (isNull) {
      return null;
    }
    try {
      return toDate(cal);
    }
    catch (Exception e) {
      // Wrap any non-SQL exception inside an SQLException
      if (e instanceof java.sql.SQLException) {
	throw (java.sql.SQLException) e;
      }
      else {
	throw errors.getException(6024);
      }
    }
  }
  
  @Override
  public java.sql.Time getTime(int maxChars, java.util.Calendar cal, BaseExceptions errors) throws SQLException {
    if (isNull) {
      return null;
    }
    try {
      return toTime(cal);
    }
    catch (Exception e) {
      // Wrap any non-SQL exception inside an SQLException
      if (e instanceof java.sql.SQLException) {
	throw (java.sql.SQLException) e;
      }
      else {
	throw errors.getException(6024);
      }
    }
  }

  @Override
  public Time getTime(int maxWidth, BaseExceptions errors) throws SQLException {
    // If output calendar not explicitly specified, get default calendar value
    if (calendar == null) {
      calendar = new GregorianCalendar();
    }
    calendar.clear();
    // Use the pre-created calendar as use input calendar
    return getTime(maxWidth, calendar, errors);
  }
  
  @Override
  public TimestampValue getTimestamp(int maxChars, java.util.Calendar cal, BaseExceptions errors) throws SQLException {
    if (isNull) {
      return null;
    }
    try {
      return toTimestamp(cal);
    }
    catch (Exception e) {
      // Wrap any non-SQL exception inside an SQLException
      if (e instanceof java.sql.SQLException) {
	throw (java.sql.SQLException) e;
      }
      else {
	throw errors.getException(6024);
      }
    }
  }

  /**
   * Get the string value of the data, using the full timestamp value.
   */
  @Override
  public String getStringNoConvert() throws SQLException {
    return nativeToBaseTimestamp(null).toString();
  }

  @Override
  public String getString(int maxChars, BaseExceptions errors) throws SQLException {
    if (isNull)
      return null;

    try {
      String retValue = nativeToBaseTimestamp(null).toString();
      if ( maxChars != -1 && retValue.length() > maxChars ) {
        retValue = retValue.substring( 0, maxChars );
      }
      return retValue;
    }
    catch (Exception e) {
      // Wrap any non-SQL exception inside an SQLException
      if (e instanceof java.sql.SQLException)
        throw (java.sql.SQLException) e;
      else 
        throw errors.getException(6024);
    }
  }

  @Override
  public java.sql.Timestamp getTimestampValue(BaseExceptions errors) throws SQLException {
    if (isNull) {
      return null;
    }
    try {
      // If output calendar not explicitly specified, get default calendar value
      if (calendar == null) {
        calendar = new GregorianCalendar();
      }
      calendar.clear();
      unpackDateTime();
      calendar.set(1900, 0, days, 0, 0, seconds);
      long millis = calendar.getTimeInMillis();
      // explicitly set the nanoseconds
      java.sql.Timestamp timestamp = new java.sql.Timestamp(millis);
      timestamp.setNanos(nanos);
      return timestamp;
    }
    catch (Exception e) {
      // Wrap any non-SQL exception inside an SQLException
      if (e instanceof java.sql.SQLException) {
        throw (java.sql.SQLException) e;
      }
      else {
        throw errors.getException(6024);
      }
    }

  }

/** Decode the 8-byte SQL Server datetime (days since 1900-01-01, 1/300 second ticks) into days, seconds, millis and nanos */
  void unpackDateTime() {
    byte[] buffer = (byte[])data;

    nanos = 0;
    // Unpack the data
    days = (buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8) | ((buffer[2] & 0xFF) << 16) | (buffer[3] << 24);
    int time = (buffer[4] & 0xFF) | ((buffer[5] & 0xFF) << 8) | ((buffer[6] & 0xFF) << 16) | (buffer[7] << 24);

    seconds = time / 300;
    int tmpMillis = (time * 10) + 1;
    millis = tmpMillis/3;
    int nanosecondPart = (time - (seconds * 300));
    nanos = ((nanosecondPart * 10) + 1) / 3 * 1000000;

    days++;    
  }

/** Convert to Date */
  java.sql.Date toDate(Calendar cal) {
    unpackDateTime();

    Calendar localcal = (java.util.Calendar)cal.clone(); 
    localcal.clear(); // Clear out the calendar!
    localcal.set(1900, 0, days, 0, 0, seconds);

    java.sql.Date retDate = new java.sql.Date(localcal.getTimeInMillis());
    return retDate;
    
  }

/** Convert to Timestamp */
  TimestampValue toTimestamp(Calendar cal) {
    unpackDateTime();
    Calendar localcal = (java.util.Calendar)cal.clone(); 
    localcal.clear(); // Clear out the calendar!
    localcal.setLenient(true); // Be flexible about the underlying calendar fields we're setting
    localcal.set(1900, 0, days, 0, 0, seconds);

    return new TimestampValue(localcal, nanos); // Pass the nanos to preserve precision of native format.
  }

/** Convert to Time */
  Time toTime(Calendar cal) {
    unpackDateTime();

    Calendar localcal = (java.util.Calendar)cal.clone(); 
    localcal.clear(); // Clear out the calendar!
    // Start from the epoch date
    localcal.set(1970, 0, 1, 0, 0, 0);
    // Set the millisecond value derived from unpacked DATETIME
    localcal.set(Calendar.MILLISECOND,millis);
    java.sql.Time retTime = new Time(localcal.getTimeInMillis());
    
    return retTime;    
  }


}
