/*
 * Declares the encoding operations that ResultColumn reaches through its handler field, along with
 * a shared maximum length and a set of numeric type-code constants. Each of the four methods takes
 * the TdsTokenReader to work on and may throw SQLException.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;

public interface ValueEncoder
{
	/**
	 * 65535 is the largest value an unsigned 16-bit field can hold.
	 */
	public static final int MaxLength = 65535;

	/**
	 * Each constant is named after its own value, and they fall into three runs: 51 to 81, 151 to
	 * 153 and 158 to 169.
	 */
	public static final int TypeCode51 = 51;
    public static final int TypeCode52 = 52;
    public static final int TypeCode53 = 53;
    public static final int TypeCode54 = 54;
    public static final int TypeCode55 = 55;
    public static final int TypeCode56 = 56;
    public static final int TypeCode57 = 57;
    public static final int TypeCode58 = 58;
    public static final int TypeCode59 = 59;
    public static final int TypeCode60 = 60;
    public static final int TypeCode61 = 61;
    public static final int TypeCode62 = 62;
    public static final int TypeCode63 = 63;
    public static final int TypeCode64 = 64;
    public static final int TypeCode65 = 65;
    public static final int TypeCode66 = 66;
    public static final int TypeCode67 = 67;
    public static final int TypeCode68 = 68;
    public static final int TypeCode69 = 69;
    public static final int TypeCode70 = 70;
    public static final int TypeCode71 = 71;
    public static final int TypeCode72 = 72;
    public static final int TypeCode73 = 73;
    public static final int TypeCode74 = 74;
    public static final int TypeCode75 = 75;
    public static final int TypeCode76 = 76;
    public static final int TypeCode77 = 77;
    public static final int TypeCode78 = 78;
    public static final int TypeCode79 = 79;
    public static final int TypeCode80 = 80;
    public static final int TypeCode81 = 81;
    public static final int TypeCode151 = 151;
    public static final int TypeCode152 = 152;
    public static final int TypeCode153 = 153;
    public static final int TypeCode158 = 158;
    public static final int TypeCode159 = 159;
    public static final int TypeCode160 = 160;
    public static final int TypeCode161 = 161;
    public static final int TypeCode162 = 162;
    public static final int TypeCode163 = 163;
    public static final int TypeCode164 = 164;
    public static final int TypeCode165 = 165;
    public static final int TypeCode166 = 166;
    public static final int TypeCode167 = 167;
    public static final int TypeCode168 = 168;
    public static final int TypeCode169 = 169;

    void encode(TdsTokenReader buffer) throws SQLException;

    /**
     * Takes an extra int beyond the reader.
     */
    void encodeWithScale(TdsTokenReader buffer, int length) throws SQLException;

    void encodeValue(TdsTokenReader buffer) throws SQLException;

    /**
     * Receives the bytes to encode directly, unlike the other three methods, which take only the
     * reader.
     */
    void encodeBytes(TdsTokenReader buffer, byte[] value) throws SQLException;
}
