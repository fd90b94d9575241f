package macromedia.jdbc.sqlserver;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseExceptions;
import macromedia.jdbc.sqlserverbase.TimestampBasedData;
import macromedia.jdbc.sqlserverbase.TimestampValue;

public abstract class SmallDateTimeData extends TimestampBasedData {
  protected static final int LENGTH = 4;
  int days;
  int seconds;
  GregorianCalendar calendar;
  
  public SmallDateTimeData(BaseConnection con, int dataType) {
    super (con, dataType, 0, LENGTH);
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
  
  @Override
  public String getStringNoConvert() throws SQLException {
    return nativeToBaseTimestamp(null).toString();
  }


  @Override
  public String getString(int maxChars, BaseExceptions errors) throws SQLException {
    if (isNull) {
      return null;
    }
    try {
      String retValue = nativeToBaseTimestamp(null).toString();      
      if ( maxChars != -1 && retValue.length() > maxChars ) {
        retValue = retValue.substring( 0, maxChars);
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
  public Timestamp getTimestampValue(BaseExceptions errors) throws SQLException {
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
      java.sql.Timestamp timestamp = new java.sql.Timestamp(millis);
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

  
  /**
  * Convert the native smalldatetime to a timestamp value.
  */
  @Override
  protected TimestampValue nativeToBaseTimestamp(Calendar inputCal) throws SQLException {
    unpackDateTime();
    return new TimestampValue(1900, 0, days, 0, 0, seconds, 0, inputCal);
  }


/** Decode the 4-byte SQL Server smalldatetime (days since 1900-01-01, minutes since midnight) into days and seconds */
  void unpackDateTime() {
    byte[] buffer = (byte[])data;

    // Unpack the data
    days = (buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8);
    seconds = ((buffer[2] & 0xFF) | ((buffer[3] & 0xFF) << 8)) * 60;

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

    return new TimestampValue(localcal, 0);
  }

/** Convert to Time: only the time of day is kept.
 */
  Time toTime(Calendar cal) {
    unpackDateTime();

    Calendar localcal = (java.util.Calendar)cal.clone(); 
    localcal.clear(); // Clear out the data in the calendar!  Any data from the input calendar is not relevant!
    
    // just set hours:min:sec
    localcal.set(1970, 0, 1, 0, 0, seconds);
    java.sql.Time retTime = new Time(localcal.getTimeInMillis());

    return retTime;    
  }

}
