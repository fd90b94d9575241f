/*
 * Holds a value as an InputStream with a null flag, under type code 16. The setters, populate,
 * loadValueFromArray and read replace the stream and the null flag. getBinaryStream hands the
 * stream out wrapped in BinaryStreamValue2, and the character readers decode it as UTF-8 inside a
 * LengthLimitedReader unless wrapReaders is off. The numeric, boolean, date and time getters read
 * the text through the inherited getString and parse it, pass SQLExceptions through and turn any
 * other failure into exception 6024. write and read carry the null flag first and then the stream.
 */
package macromedia.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

import macromedia.sqlserverutil.ByteCodec;

public class StreamData extends BaseData {

    private static String footprint = "$Revision: #1 $";

    protected InputStream stream;

    /**
     * Only the character stream readers check this; getClob clears it around its call so that the
     * Clob gets the unwrapped reader.
     */
    private boolean wrapReaders = true;	// Affects getCharacterStreamReader()

    public StreamData( ) {

	this.type = 16;
    }

    @Override
    public void setWrapEnabled( boolean wrapReaders ) {

	this.wrapReaders = wrapReaders;
    }

    @Override
    public void populate( BaseData data ) throws SQLException {

	super.populate( data );

	if( ! this.isNull ) {

	    // A StreamData source passes over its stream reference, so both objects read the same
	    // stream; any other source supplies one through getBinaryStream with -1, meaning no limit.
	    if( data instanceof StreamData ) {

		this.stream = ( ( StreamData ) data ).stream;
	    }
	    else {

		this.stream = data.getBinaryStream( -1,
						     this.connection,
						     this.connection.exceptions );
	    }
	}

	// Set again after the base copy.
	this.type = 16;
    }

    @Override
    protected void loadValueFromArray( ) throws SQLException {

	// Element 0 must be an InputStream or null; anything else fails the cast.
	InputStream stream = ( InputStream ) this.valueArray[ 0 ];

	if( stream == null ) {

	    this.isNull = true;
	}
	else {

	    this.isNull = false;
	}

	this.stream = stream;
    }

    @Override
    public void setNull( int type ) throws SQLException {

	// An unsupported type is rejected with SQLSTATE HY000; a supported one is kept as the type and
	// all value state is cleared.
	if( supportsType( type ) ) {

	    this.isNull = true;
	    this.type = type;
	    this.stream = null;
	    this.valueInArray = false;
	    this.valueArray = null;
	}
	else {

	    throw new SQLException("It is a development-time error to specify this type " +
				"to 'setNull' on this BaseData object.", "HY000");
	}
    }

    @Override
    public void setNull( ) {

	this.isNull = true;
	this.stream = null;
	this.valueInArray = false;
	this.valueArray = null;
    }

    @Override
    public void setBinaryStream( InputStream stream ) throws SQLException {

	// Clears any array-held value so that the given stream takes over; a null stream marks the
	// value null.
	this.type = 16;
	this.valueInArray = false;
	this.valueArray = null;

	if( stream == null ) {

	    this.isNull = true;
	    this.stream = null;
	}
	else {

	    this.isNull = false;
	    this.stream = stream;
	}
    }

    @Override
    public void setData( int type, Object data ) throws SQLException {

	// A null argument sets only the null flag and leaves the previous reference in this.stream; a
	// non-stream object fails the cast.
	if( data == null ) {

	    this.isNull = true;
	}
	else {

	    this.stream = ( InputStream ) data;
	    this.isNull = false;
	}

	this.type = 16;
	this.valueInArray = false;
	this.valueArray = null;
    }

    @Override
    public Object getObject( ) throws SQLException {

	if( this.isNull ) return null;

	return this.stream;
    }

    @Override
    public BigDecimal getBigDecimal( BaseExceptions exec ) throws SQLException {

	// A null value returns null; otherwise the trimmed text must parse as a decimal, so " 12.50 "
	// gives 12.50, and a parse failure becomes exception 6024.
	if( this.isNull ) return null;

	try {

	    String value = getString( -1, exec );

	    return new BigDecimal( value.trim() );
	}
	catch( Exception e ) {

	    if( e instanceof SQLException ) {

		throw ( SQLException ) e;
	    }
	    else {

		throw exec.getException( 6024 );
	    }
	}
    }

    @Override
    public Blob getBlob( BaseConnection connection, BaseExceptions exec )
	   throws SQLException {

	if( this.isNull ) return null;

	try {

	    InputStream in = null;	// Stream to read bytes from

	    this.wrapReaders = false;
	    in = getBinaryStream( -1, connection, exec );
	    this.wrapReaders = true;

	    // The stream arrives wrapped in a BinaryStreamValue2 with no limit, then goes into a
	    // BinaryStreamWrapper for the Blob.
	    BinaryStreamWrapper lob = new BinaryStreamWrapper( exec, in );

	    return new BaseBlob( lob, connection, exec );
	}
	catch( Exception e ) {

	    if( e instanceof SQLException ) {

		throw ( SQLException ) e;
	    }
	    else {

		throw exec.getException( 6024 );
	    }
	}
    }

    @Override
    public boolean getBoolean( BaseExceptions exec ) throws SQLException {

	if( this.isNull ) return false;

	try {

	    int count = 0;
	    boolean result;
	    String string = getString( -1, exec ).trim();

	    // Only true, 1, false and 0 are accepted, ignoring case and surrounding blanks, so " TRUE
	    // " gives true and "yes" raises 6024; a null value reads as false.
	    if( string.equalsIgnoreCase( "true" ) ||
		string.equalsIgnoreCase( "1" ) ) {

		result = true;
	    }
	    else if( string.equalsIgnoreCase( "false" ) ||
		string.equalsIgnoreCase( "0" ) ) {

		result = false;
	    }
	    else {

		throw exec.getException( 6024 );
	    }

	    return result;
	}
	catch( Exception e ) {

	    if( e instanceof SQLException ) {

		throw ( SQLException ) e;
	    }
	    else {

		throw exec.getException( 6024 );
	    }
	}
    }

    @Override
    public byte getByte( BaseExceptions exec ) throws SQLException {

	if( this.isNull ) return 0;

	try {

	    int count = 0;
	    byte result;
	    String string = getString( -1, exec ).trim();

	    // Out-of-range text fails as well: "300" does not fit in a byte, so parseByte throws and
	    // the caller gets 6024.
	    return Byte.parseByte( string );
	}
	catch( Exception e ) {

	    if( e instanceof SQLException ) {

		throw ( SQLException ) e;
	    }
	    else {

		throw exec.getException( 6024 );
	    }
	}
    }

    @Override
    public byte[] getBytes( int maxLength, ByteCodec encoder, BaseExceptions exec )
	   throws SQLException {

	if( this.isNull ) return null;

	try {

	    byte[] result = null;
	    String stringValue = getString( -1, exec );

	    result = stringToBytes( stringValue, encoder, exec );

	    // -1 means no limit; otherwise extra bytes are cut off, so 10 encoded bytes with maxLength
	    // 4 keep only the first 4.
	    if( maxLength != -1 && result.length > maxLength ) {

		byte[] temp = new byte[ maxLength ];

		System.arraycopy( result, 0, temp, 0, maxLength );

		result = temp;
	    }

	    return result;
	}
	catch( Exception e ) {

	    if( e instanceof SQLException ) {

		throw ( SQLException ) e;
	    }
	    else {

		throw exec.getException( 6024 );
	    }
	}
    }

    @Override
    public Reader getCharacterStreamReader( int maxLength,
					    BaseConnection connection,
					    BaseExceptions exec )
				throws SQLException {

	if( this.isNull ) return null;

	try {

	    Reader reader = null;
	    int length = -1;

	    // The bytes are always decoded as UTF-8.
	    reader = new InputStreamReader( this.stream, "UTF8" );

	    // Only a BinaryStreamValue2 reports a length; for any other stream, -1 is passed to the
	    // LengthLimitedReader.
	    if( this.stream instanceof BinaryStreamValue2 ) {

		BinaryStreamValue2 stm = ( BinaryStreamValue2 ) this.stream;

		length = ( int ) stm.length( );
	    }

	    if( reader != null && this.wrapReaders ) {

		if( ! ( reader instanceof LengthLimitedReader ) ) {

		    reader = new LengthLimitedReader( reader, length, connection, exec );
		}

		// The limit is half of maxLength, rounded down, so maxLength 101 gives 50.
		if( maxLength != -1 ) {

		    ( ( LengthLimitedReader ) reader ).limit = maxLength / 2;
		}
	    }

	    return reader;
	}
	catch( Exception e ) {

	    if( e instanceof SQLException ) {

		throw ( SQLException ) e;
	    }
	    else {

		throw exec.getException( 6024 );
	    }
	}
    }

    @Override
    public Reader getCharacterStreamReader( int maxLength,
					    BaseConnection connection,
					    BaseExceptions exec,
					    boolean Unicode )
				throws SQLException {

	if( this.isNull ) return null;

	try {

	    Reader reader = null;
	    int length = -1;

	    // Follows the same steps as the three-argument overload, including the halved limit.
	    reader = new InputStreamReader( this.stream, "UTF8" );

	    if( this.stream instanceof BinaryStreamValue2 ) {

		BinaryStreamValue2 stm = ( BinaryStreamValue2 ) this.stream;

		length = ( int ) stm.length( );
	    }

	    if( reader != null && this.wrapReaders ) {

		if( ! ( reader instanceof LengthLimitedReader ) ) {

		    reader = new LengthLimitedReader( reader, length, connection, exec );
		}

		if( maxLength != -1 ) {

		    ( ( LengthLimitedReader ) reader ).limit = maxLength / 2;
		}
	    }

	    return reader;
	}
	catch( Exception e ) {

	    if( e instanceof SQLException ) {

		throw ( SQLException ) e;
	    }
	    else {

		throw exec.getException( 6024 );
	    }
	}
    }

    @Override
    public short getShort( BaseExceptions exec ) throws SQLException {

	if( this.isNull ) return 0;

	try {

	    int count = 0;
	    short result;
	    String string = getString( -1, exec ).trim();

	    // Text such as "40000" is out of range for a short and becomes 6024.
	    return Short.parseShort( string );
	}
	catch( Exception e ) {

	    if( e instanceof SQLException ) {

		throw ( SQLException ) e;
	    }
	    else {

		throw exec.getException( 6024 );
	    }
	}
    }

    @Override
    public int getInteger( BaseExceptions exec ) throws SQLException {

	if( this.isNull ) return 0;

	try {

	    int count = 0;
	    int result;
	    String string = getString( -1, exec ).trim();

	    // Decimal points are not accepted: "1.5" fails parseInt and becomes 6024.
	    return Integer.parseInt( string );
	}
	catch( Exception e ) {

	    if( e instanceof SQLException ) {

		throw ( SQLException ) e;
	    }
	    else {

		throw exec.getException( 6024 );
	    }
	}
    }

    @Override
    public long getLong( BaseExceptions exec ) throws SQLException {

	if( this.isNull ) return 0L;

	try {

	    int count = 0;
	    long result;
	    String string = getString( -1, exec ).trim();

	    // Parses the trimmed text as a long; a null value reads as 0.
	    return Long.parseLong( string );
	}
	catch( Exception e ) {

	    if( e instanceof SQLException ) {

		throw ( SQLException ) e;
	    }
	    else {

		throw exec.getException( 6024 );
	    }
	}
    }

    @Override
    public float getFloat( BaseExceptions exec ) throws SQLException {

	if( this.isNull ) return 0;

	try {

	    int count = 0;
	    float result;
	    String string = getString( -1, exec ).trim();

	    // Float.valueOf also accepts forms such as "1e3" and "NaN".
	    return Float.valueOf( string ).floatValue();
	}
	catch( Exception e ) {

	    if( e instanceof SQLException ) {

		throw ( SQLException ) e;
	    }
	    else {

		throw exec.getException( 6024 );
	    }
	}
    }

    @Override
    public double getDouble( BaseExceptions exec ) throws SQLException {

	if( this.isNull ) return 0;

	try {

	    int count = 0;
	    double result;
	    String string = getString( -1, exec ).trim();

	    return Double.valueOf( string ).doubleValue();
	}
	catch( Exception e ) {

	    if( e instanceof SQLException ) {

		throw ( SQLException ) e;
	    }
	    else {

		throw exec.getException( 6024 );
	    }
	}
    }

    @Override
    public Date getDate( int maxlength, BaseExceptions exec ) throws SQLException {

	if( this.isNull ) return null;

	try {

	    String string = getString( -1, exec ).trim();

	    // Date.valueOf needs year-month-day text; text of any other shape throws
	    // IllegalArgumentException, which is reported as 6024.
	    return Date.valueOf( string );
	}
	catch( Exception e ) {

	    if( e instanceof SQLException ) {

		throw ( SQLException ) e;
	    }
	    else {

		throw exec.getException( 6024 );
	    }
	}
    }

    @Override
    public Time getTime( int maxlength, BaseExceptions exec ) throws SQLException {

	if( this.isNull ) return null;

	try {

	    String string = null;

	    string = getString( -1, exec ).trim();

	    // Time.valueOf needs hh:mm:ss text; any other shape becomes 6024.
	    return Time.valueOf( string );
	}
	catch( Exception e ) {

	    if( e instanceof SQLException ) {

		throw ( SQLException ) e;
	    }
	    else {

		throw exec.getException( 6024 );
	    }
	}
    }

    @Override
    public TimestampValue getTimestamp( int maxlength, BaseExceptions exec ) throws SQLException {

	if( this.isNull ) return null;

	try {

	    String string = null;

	    string = getString( -1, exec ).trim();

	    // Parsing is left to TimestampValue.parse; any failure other than an SQLException becomes
	    // 6024.
	    return TimestampValue.parse( string );
	}
	catch( Exception e ) {

	    if( e instanceof SQLException ) {

		throw ( SQLException ) e;
	    }
	    else {

		throw exec.getException( 6024 );
	    }
	}
    }

    @Override
    public InputStream getBinaryStreamNoConvert( ) throws SQLException {

	// Returns the raw stream without checking the null flag and without wrapping it.
	return this.stream;
    }

    @Override
    public InputStream getBinaryStream( int maxLength, BaseConnection connection, BaseExceptions exec )
		throws SQLException {

	if( this.isNull ) return null;

	try {

	    InputStream inputStream = this.stream;

	    if( inputStream != null ) {

		// An existing BinaryStreamValue2 is reused, so a new limit overwrites one set by an
		// earlier call on the same stream; a plain stream is wrapped with length -1.
		if( ! ( inputStream instanceof BinaryStreamValue2 ) ) {

		    inputStream = new BinaryStreamValue2( inputStream, -1L, connection, exec );
		}

		// With maxLength -1 the wrapper keeps the limit it already has.
		if( maxLength != -1 ) {

		    ( ( BinaryStreamValue2 ) inputStream ).limit = maxLength;
		}
	    }

	    return inputStream;
	}
	catch( Exception e ) {

	    if( e instanceof SQLException ) {

		throw ( SQLException ) e;
	    }
	    else {

		throw exec.getException( 6024 );
	    }
	}
    }

    @Override
    public Clob getClob( BaseConnection connection, BaseExceptions exec )
	   throws SQLException {

	if( this.isNull ) return null;

	try {

	    Reader in = null;	// Reader to read characters from

	    // With wrapping off, the Clob gets the bare UTF-8 InputStreamReader rather than a
	    // LengthLimitedReader; the flag is set back to true afterwards.
	    this.wrapReaders = false;
	    in = getCharacterStreamReader( -1, connection, exec );
	    this.wrapReaders = true;

	    CharacterStreamWrapper lob = new CharacterStreamWrapper( exec, in );

	    return new ClobAdapter( lob, connection, exec );
	}
	catch( Exception e ) {

	    if( e instanceof SQLException ) {

		throw ( SQLException ) e;
	    }
	    else {

		throw exec.getException( 6024 );
	    }
	}
    }

    @Override
    protected SQLException closeOnError( BaseExceptions exec ) throws SQLException {

	// Try to close the stream.
	try {
	    // A null stream throws here as well and is swallowed the same way, so the base handling
	    // always runs.
	    this.stream.close( );
	}
	catch( Exception e ) {

	    // Ignore close failures.
	}

	return super.closeOnError( exec );
    }

    @Override
    public boolean isStreamed( ) {

	return true;
    }

    @Override
    public void write( DataWriter writer ) throws SQLException {

	// read expects exactly this order: the flag first, then the stream only when the value is not
	// null.
	writer.writeBoolean( this.isNull );	// Write the null flag.

	if( ! this.isNull ) {

	    writer.writeBinaryStream( this.stream, false );
	}
    }

    @Override
    public void read( DataReader reader ) throws SQLException {

	this.isNull = reader.readBoolean( );	// Read the null flag.

	if( this.isNull ) {

	    this.stream = null;
	}
	else {

	    this.stream = reader.readBinaryStream( );
	}

	// Clears any array-held value so that the stream just read is the one used.
	this.valueInArray = false;
	this.valueArray = null;
    }
}
