/*
 * Holds the int, byte, short and String constants the TDS code compares against and writes: type
 * and token codes, single-bit masks, signed byte values, ASCII character bytes, and a table of
 * cursor and prepare procedure names. The class has no methods. Its primitive and String constants
 * are compile-time constants, so the compiler copies their values into every class that uses them,
 * and changing one needs those classes rebuilt. Several names share a value, such as TOKEN_TYPE_08
 * and TOKEN_TYPE_08_ALT, both 8, so one switch statement cannot use both as case labels.
 */
package macromedia.jdbc.sqlserver.tds;

/**
 * General constants used by the client/server to understand each other.
 *
 */
public final class TdsConstants {

    private static String footprint = "$Revision$";

    public static final int TOKEN_TYPE_08 = 0x8;
    public static final int TOKEN_TYPE_01 = 0x1;
    public static final int TOKEN_TYPE_02 = 0x2;
    public static final int TOKEN_TYPE_03 = 0x3;
    public static final int TOKEN_TYPE_04 = 0x4;
    public static final int PACKET_TYPE_ATTENTION = 0x6;
    public static final int TOKEN_TYPE_07 = 0x7;
    /**
     * Same value as TOKEN_TYPE_08.
     */
    public static final int TOKEN_TYPE_08_ALT = 0x8;
    public static final int TOKEN_TYPE_10 = 0x0a;
    public static final int TOKEN_TYPE_13 = 0x0d;
    public static final int TOKEN_TYPE_14 = 0x0e;
    public static final int TOKEN_TYPE_16 = 0x10;
    public static final int TOKEN_TYPE_17 = 0x11;
    public static final int TOKEN_TYPE_18 = 0x12;

    /**
     * Single-bit masks 1, 2 and 4, tested with &; STATUS_FLAG_02_ALT equals STATUS_FLAG_02 despite
     * the shorter literal.
     */
    public static final int STATUS_FLAG_01 = 0x00001;
    public static final int STATUS_FLAG_02 = 0x00002;
    public static final int STATUS_FLAG_02_ALT = 0x02;
    public static final int STATUS_FLAG_04 = 0x00004;


    /**
     * Java bytes are signed, so each of these above 0x7F is negative: TOKEN_BYTE_88 is -120 and
     * TOKEN_BYTE_FF is -1. An int from InputStream.read, in 0 to 255, must be masked or cast to
     * byte before comparing: 0x88 read as 136 never equals -120.
     */
    public static final byte TOKEN_BYTE_00 = (byte) 0x00;
    public static final byte TOKEN_BYTE_88 = (byte) 0x88;
    public static final byte TOKEN_BYTE_D3 = (byte) 0xD3;
    public static final byte TOKEN_BYTE_A5 = (byte) 0xA5;
    public static final byte TOKEN_BYTE_81 = (byte) 0x81;
    public static final byte TOKEN_BYTE_60 = (byte) 0x60;
    public static final byte TOKEN_BYTE_FD = (byte) 0xFD;
    public static final byte TOKEN_BYTE_FF = (byte) 0xFF;
    public static final byte TOKEN_BYTE_FE = (byte) 0xFE;
    public static final byte TOKEN_BYTE_E3 = (byte) 0xE3;
    public static final byte TOKEN_BYTE_AA = (byte) 0xAA;
    public static final byte TOKEN_BYTE_AB = (byte) 0xAB;
    public static final byte TOKEN_BYTE_AD = (byte) 0xAD;
    public static final byte TOKEN_BYTE_78 = (byte) 0x78;
    public static final byte TOKEN_BYTE_A9 = (byte) 0xA9;
    public static final byte TOKEN_BYTE_79 = (byte) 0x79;
    public static final byte TOKEN_BYTE_AC = (byte) 0xAC;
    public static final byte TOKEN_BYTE_D1 = (byte) 0xD1;
    public static final byte TOKEN_BYTE_ED = (byte) 0xED;
    public static final byte TOKEN_BYTE_A4 = (byte) 0xA4;
    public static final byte TOKEN_BYTE_D2 = (byte) 0xD2;
    public static final byte TOKEN_BYTE_EE = (byte) 0xEE;
    public static final byte TOKEN_BYTE_AE = (byte) 0xAE;

    /**
     * The names count in decimal while the values are hex, so TYPE_ID_10 is 0x0A; 0x0E has no name
     * in this run.
     */
    public static final int TYPE_ID_01 = 0x01;
    public static final int TYPE_ID_02 = 0x02;
    public static final int TYPE_ID_03 = 0x03;
    public static final int TYPE_ID_04 = 0x04;
    public static final int TYPE_ID_05 = 0x05;
    public static final int TYPE_ID_06 = 0x06;
    public static final int TYPE_ID_07 = 0x07;
    public static final int TYPE_ID_08 = 0x08;
    public static final int TYPE_ID_09 = 0x09;
    public static final int TYPE_ID_10 = 0x0A;
    public static final int TYPE_ID_11 = 0x0B;
    public static final int TYPE_ID_12 = 0x0C;
    public static final int TYPE_ID_13 = 0x0D;
    public static final int TYPE_ID_15 = 0x0F;
    public static final int TYPE_ID_16 = 0x10;
    public static final int TYPE_ID_17 = 0x11;
    public static final int TYPE_ID_18 = 0x12;
    public static final int TYPE_ID_19 = 0x13;
    public static final int TYPE_ID_20 = 0x14;

    /**
     * Most of these are single bits, but 12 is 4|8 and 192 is 64|128. A test such as (x &
     * FLAG_VALUE_12) != 0 is true when either bit is set, while equality needs both.
     */
    public static final int FLAG_VALUE_01 = 1;
    public static final int FLAG_VALUE_02 = 2;
    public static final int FLAG_VALUE_12 = 12;
    public static final int FLAG_VALUE_16 = 16;
    public static final int FLAG_VALUE_32 = 32;
    public static final int FLAG_VALUE_192 = 192;
    public static final int FLAG_VALUE_2048 = 0x0800;
    public static final int FLAG_VALUE_NONE = 0;
    public static final int FLAG_VALUE_04 = 4;
    public static final int FLAG_VALUE_08 = 8;

    /**
     * TOKEN_BYTE_AD_ALT and TOKEN_BYTE_A5_ALT repeat TOKEN_BYTE_AD and TOKEN_BYTE_A5.
     */
    public static final byte TOKEN_BYTE_AD_ALT = (byte) 0xAD;
    public static final byte TOKEN_BYTE_AF = (byte) 0xAF;
    /**
     * 127, the largest positive byte, the same value as CHAR_DEL.
     */
    public static final byte TOKEN_BYTE_7F = (byte) 0x7F;
    public static final byte TOKEN_BYTE_A5_ALT = (byte) 0xA5;
    public static final byte TOKEN_BYTE_A7 = (byte) 0xA7;

    /* Characters */
    final public static byte CHAR_HYPHEN = (byte) '-';
    /**
     * Each character constant holds its ASCII code, all below 0x80 and so non-negative ('-' is 45,
     * '2' is 50, '=' is 61). The TOKEN_BYTE entries mixed in are negative, for example 0xEF is
     * -17.
     */
    final public static byte CHAR_2 = (byte) '2';
    final public static byte CHAR_h = (byte) 'h';
    final public static byte CHAR_SLASH = (byte) '/';
    final public static byte CHAR_EQUALS = (byte) '=';
    final public static byte CHAR_o = (byte) 'o';
    final public static byte CHAR_7 = (byte) '7';
    final public static byte CHAR_j = (byte) 'j';
    final public static byte CHAR_GREATER = (byte) '>';
    final public static byte CHAR_m = (byte) 'm';
    final public static byte CHAR_QUOTE = (byte) '\"';
    final public static byte CHAR_0 = (byte) '0';
    final public static byte CHAR_4 = (byte) '4';
    final public static byte CHAR_8 = (byte) '8';
    final public static byte CHAR_DEL = (byte) 0x7F;
    final public static byte CHAR_AMP = (byte) '&';
    final public static byte CHAR_LESS = (byte) '<';
    final public static byte CHAR_n = (byte) 'n';
    final public static byte CHAR_QUESTION = (byte) '?';
    final public static byte CHAR_l = (byte) 'l';
    final public static byte TOKEN_BYTE_EF = (byte) 0xEF;
    final public static byte CHAR_c = (byte) 'c';
    final public static byte TOKEN_BYTE_E7 = (byte) 0xE7;
    final public static byte CHAR_COLON = (byte) ':';
    final public static byte CHAR_SEMICOLON = (byte) ';';
    final public static byte CHAR_z = (byte) 'z';
    final public static byte CHAR_b = (byte) 'b';
    final public static byte CHAR_HASH = (byte) '#';
    final public static byte CHAR_DOLLAR = (byte) '$';
    final public static byte CHAR_PERCENT = (byte) '%';
    final public static byte CHAR_APOSTROPHE = (byte) '\'';
    final public static byte TOKEN_BYTE_F1 = (byte) 0xF1;
    final public static byte TOKEN_BYTE_F0 = (byte) 0xF0;
    final public static byte CHAR_PAREN_OPEN = (byte) '(';
    final public static byte CHAR_PAREN_CLOSE = (byte) ')';
    final public static byte CHAR_ASTERISK = (byte) '*';
    final public static byte CHAR_PLUS = (byte) '+';

    /* Other constants */
    public static final int MAX_PORT_VALUE = 65535;
    public static final long INVALID_LONG_NEG1 = -1L;
    public static final long INVALID_LONG_NEG2 = -2L;

    public static final int STATE_ZERO = 0;
    public static final int STATE_THREE = 3;
    public static final int STATE_TWO = 2;
    public static final int STATE_SEVEN = 7;
    /**
     * Eight entries, 3,3,3,4,4,5,5,5, valid for indexes 0 to 7: index 4 gives 4, and index 8
     * throws ArrayIndexOutOfBoundsException. The first three come from STATE_THREE, so changing
     * that constant changes them too. Arrays are not compile-time constants, so this value is read
     * at run time.
     */
    public static final int[] PADDING_SIZES
            = new int[]{STATE_THREE, STATE_THREE, STATE_THREE, 4, 4, 5, 5, 5};
    public static final byte TOKEN_BYTE_1F = (byte) 0x1F;
    public static final byte TOKEN_BYTE_50 = (byte) 0x50;

    public static final int BLOCK_SIZE_256 = 256;

    public static final short SHORT_05 = 5;
    public static final short SHORT_07 = 7;
    public static final short SHORT_08 = 8;
    public static final short SHORT_09 = 9;

    /**
     * Without public, these are visible only inside the macromedia.jdbc.sqlserver.tds package; the
     * same holds for every package-private group below.
     */
    static final int FLAG_BIT_01_PRIVATE = 0x01;
    static final int FLAG_BIT_02_PRIVATE = 0x02;

    /**
     * Single bits from 1 to 256, apart from OPTION_00, which is zero and so never matches an &
     * test.
     */
    public static final int OPTION_00 = 0x00;
    public static final int OPTION_01 = 0x01;
    public static final int OPTION_02 = 0x02;
    public static final int OPTION_04 = 0x04;
    public static final int OPTION_08 = 0x08;
    public static final int OPTION_16 = 0x10;
    public static final int OPTION_32 = 0x20;
    public static final int OPTION_64 = 0x40;
    /**
     * 0xFFFFFF80 is -128 as a two's-complement int; ANDing with it keeps bit 7 and everything
     * above, so 0x1C5 & OPTION_NEG128 is 0x180.
     */
    public static final int OPTION_NEG128 = 0xFFFFFF80;
    public static final int OPTION_256 = 0x100;

    /**
     * Single-bit masks whose names give the decimal value (BIT_FLAG_4096 is 0x1000); bits 5 to 11
     * have no name in this group.
     */
    static final int BIT_FLAG_01 = 0x01;
    static final int BIT_FLAG_02 = 0x02;
    static final int BIT_FLAG_04 = 0x04;
    static final int BIT_FLAG_08 = 0x08;
    static final int BIT_FLAG_16 = 0x10;
    static final int BIT_FLAG_4096 = 0x1000;
    static final int BIT_FLAG_8192 = 0x2000;
    static final int BIT_FLAG_16384 = 0x4000;
    static final int BIT_FLAG_32768 = 0x8000;
    static final int BIT_FLAG_65536 = 0x010000;
    static final int BIT_FLAG_131072 = 0x020000;
    static final int BIT_FLAG_262144 = 0x040000;
    static final int BIT_FLAG_524288 = 0x080000;
    static final int BIT_FLAG_1048576 = 0x100000;

    static final int MODE_01 = 0x01;
    static final int MODE_02 = 0x02;
    static final int MODE_04 = 0x04;
    static final int MODE_08 = 0x08;
    /**
     * 1 << 13 is 8192 (0x2000), the same value as BIT_FLAG_8192; MODE_16384 is 1 << 14.
     */
    static final int MODE_8192 = (0x01 << 13);
    static final int MODE_16384 = (0x01 << 14);
    static final int MODE_65536 = 0x10000;
    static final int MODE_131072 = 0x020000;
    static final int MODE_262144 = 0x040000;

    static final int ACCESS_READ = 0x0001;
    static final int ACCESS_WRITE = 0x0002;
    /**
     * 1 | 2 gives 3; (x & ACCESS_READ_WRITE) == ACCESS_READ_WRITE holds only when both bits are
     * set.
     */
    static final int ACCESS_READ_WRITE = ACCESS_READ | ACCESS_WRITE;

    public static final int CURSOR_OPT_01 = 0x0001;
    public static final int CURSOR_OPT_02 = 0x0002;
    public static final int CURSOR_OPT_04 = 0x0004;
    public static final int CURSOR_OPT_08 = 0x0008;
    public static final int CURSOR_OPT_16 = 0x0010;
    public static final int CURSOR_OPT_32 = 0x0020;
    public static final int CURSOR_OPT_64 = 0x0040;

    /**
     * Bits 0 to 10, each a separate mask that can be combined with |.
     */
    static final int OPT_FLAG_01 = 0x0001;
    static final int OPT_FLAG_02 = 0x0002;
    static final int OPT_FLAG_04 = 0x0004;
    static final int OPT_FLAG_08 = 0x0008;
    static final int OPT_FLAG_16 = 0x0010;
    static final int OPT_FLAG_32 = 0x0020;
    static final int OPT_FLAG_64 = 0x0040;
    static final int OPT_FLAG_128 = 0x0080;
    static final int OPT_FLAG_256 = 0x0100;
    static final int OPT_FLAG_512 = 0x0200;
    static final int OPT_FLAG_1024 = 0x0400;

    public static final int FETCH_OPT_04 = 0x0004;
    public static final int FETCH_OPT_08 = 0x0008;
    public static final int FETCH_OPT_16 = 0x0010;
    public static final int FETCH_OPT_32 = 0x0020;

    public static final int RESULT_NONE = 0;
    public static final int RESULT_ONE = 1;
    public static final int RESULT_TWO = 2;

    public static final int CONCUR_01 = 0x0001;
    public static final int CONCUR_02 = 0x0002;
    public static final int CONCUR_04 = 0x0004;
    /**
     * 0x000C sets bits 4 and 8, so (x & CONCUR_04) != 0 is also true for a value equal to
     * CONCUR_12.
     */
    public static final int CONCUR_12 = 0x000C;
    public static final int CONCUR_16 = 0x0010;
    public static final int CONCUR_32 = 0x0020;

    /**
     * Written in decimal, unlike the hex masks around them; 16954 is 45 more than 16909.
     */
    public static final int VERSION_TDS_16954 = 16954;
    public static final int VERSION_TDS_16909 = 16909;

    /**
     * Consecutive codes 1 to 15 with no gaps.
     */
    static final int PARAM_TYPE_01 = 0x01;
    static final int PARAM_TYPE_02 = 0x02;
    static final int PARAM_TYPE_03 = 0x03;
    static final int PARAM_TYPE_04 = 0x04;
    static final int PARAM_TYPE_05 = 0x05;
    static final int PARAM_TYPE_06 = 0x06;
    static final int PARAM_TYPE_07 = 0x07;
    static final int PARAM_TYPE_08 = 0x08;
    static final int PARAM_TYPE_09 = 0x09;
    static final int PARAM_TYPE_10 = 0x0A;
    static final int PARAM_TYPE_11 = 0x0B;
    static final int PARAM_TYPE_12 = 0x0C;
    static final int PARAM_TYPE_13 = 0x0D;
    static final int PARAM_TYPE_14 = 0x0E;
    static final int PARAM_TYPE_15 = 0x0F;

    /**
     * Fifteen names whose array positions act as indexes: sp_cursor is 0, sp_executesql is 9 and
     * sp_unprepare is 14. Inserting or reordering an entry shifts every index after it.
     */
    static final String[] CURSOR_PROCEDURE_NAMES = new String[]{"sp_cursor",
        "sp_cursoropen",
        "sp_cursorprepare",
        "sp_cursorexecute",
        "sp_cursorprepexec",
        "sp_cursorunprepare",
        "sp_cursorfetch",
        "sp_cursoroption",
        "sp_cursorclose",
        "sp_executesql",
        "sp_prepare",
        "sp_execute",
        "sp_prepexec",
        "sp_prepexecrpc",
        "sp_unprepare"};

    /**
     * Declared int, so these hold positive values (0xC6 is 198), unlike the byte-typed TOKEN_BYTE
     * constants. TOKEN_BYTE_FD_ALT is 253 while TOKEN_BYTE_FD is -3, so the two are equal only
     * after masking the byte with 0xFF.
     */
    static final int TOKEN_BYTE_C6 = 0xC6;
    static final int TOKEN_BYTE_C7 = 0xC7;
    static final int TOKEN_BYTE_DE = 0xDE;
    static final int TOKEN_BYTE_DF = 0xDF;
    static final int TOKEN_BYTE_D8 = 0xD8;
    static final int TOKEN_BYTE_FD_ALT = 0xFD;
    static final int TOKEN_BYTE_C1 = 0xC1;
    static final int TOKEN_BYTE_E0 = 0xE0;

    /**
     * Int-typed character codes: 'O' is 79 and 'K' is 75. SCALE_9 among them is the plain number
     * 9. CHAR_0_ALT is 48, equal to the byte CHAR_0 after widening because both are below 0x80.
     */
    static final int CHAR_O_UPPER = 'O';
    static final int CHAR_K_UPPER = 'K';
    static final int SCALE_9 = 9;
    static final int CHAR_R_UPPER = 'R';
    static final int CHAR_Q_UPPER = 'Q';
    static final int CHAR_M_UPPER = 'M';
    static final int CHAR_0_ALT = '0';
    static final int CHAR_1_ALT = '1';
    static final int CHAR_2_ALT = '2';
    static final int CHAR_3_ALT = '3';
    static final int CHAR_S_UPPER = 'S';

    static final int FLAG_ONE = 1;

    /**
     * Several names repeat one value: the four PROTOCOL_BYTE_01 variants are all 1, and
     * PROTOCOL_VALUE_02 and PROTOCOL_VALUE_02_ALT are both 2.
     */
    static final byte PROTOCOL_BYTE_00 = (byte) 0x00;
    static final byte PROTOCOL_BYTE_01 = (byte) 0x01;
    static final byte PROTOCOL_BYTE_02 = (byte) 0x02;
    static final byte PROTOCOL_BYTE_03 = (byte) 0x03;
    static final byte PROTOCOL_BYTE_00_ALT = 0x00;
    static final byte PROTOCOL_BYTE_01_ALT = 0x01;
    static final int PROTOCOL_VALUE_02 = 0x02;
    static final int PROTOCOL_VALUE_04 = 0x04;
    static final int PROTOCOL_VALUE_02_ALT = 2;
    static final byte PROTOCOL_BYTE_01_B = (byte) 0x01;
    static final byte PROTOCOL_BYTE_01_C = (byte) 1;
    static final byte PROTOCOL_BYTE_02_B = (byte) 2;
    public static final String CLIENT_GUID = "7f98cb04-cd1e-40df-9140-3bf7e2cea4db";
    static final int FLAG_ONE_ALT = 1;
    static final byte FLAG_BYTE_ONE = 0x1;
    static final int FLAG_VALUE_08_ALT = 8;
    public static final byte FLAG_BYTE_TWO = 2;
    static final byte FLAG_BYTE_ZERO = 0;
    /**
     * Written as signed decimals; as unsigned bytes -10 and -9 are 0xF6 and 0xF7. A value from
     * InputStream.read must be cast to byte, or these masked with 0xFF, before comparing.
     */
    static final byte[] ENCRYPTION_MARKER_BYTES = new byte[]{-10, -9};

    /**
     * Consecutive values 1 to 3.
     */
    public static final int CHANNEL_ONE = 1;
    public static final int CHANNEL_TWO = 2;
    public static final int CHANNEL_THREE = 3;

}
