/*
 * Reads a scalar-function escape: its name, its type code and its arguments, which
 * ParameterizedEscape formats once init has pointed firstParam at them. FUNCTION_NAMES and the int
 * constants form one table, with each constant being the array index of the same name, so
 * indexOfFunction maps a name to its constant. getFunctionCall rebuilds the call as
 * name(arguments).
 */
package macromedia.jdbc.sqlserverbase;

public class FunctionEscape extends ParameterizedEscape {

    private static String footprint = "$Revision: #3 $";

    /**
     * Position matters: each entry must sit at the index given by the constant of the same name
     * below, e.g. FUNCTION_NAMES[41] is "MOD" and MOD is 41, so a new name must be added in both
     * places.
     */
    public final static String[] FUNCTION_NAMES = { "ABS",
						     "ACOS",
						     "ASCII",
						     "ASIN",
						     "ATAN",
						     "ATAN2",
						     "BIT_LENGTH",
						     "CEILING",
						     "CHAR",
						     "CHAR_LENGTH",
						     "CHARACTER_LENGTH",
						     "CONCAT",
						     "CONVERT",
						     "COS",
						     "COT",
						     "CURDATE",
						     "CURRENT_DATE",
						     "CURRENT_TIME",
						     "CURRENT_TIMESTAMP",
						     "CURTIME",
						     "DATABASE",
						     "DAYNAME",
						     "DAYOFMONTH",
						     "DAYOFWEEK",
						     "DAYOFYEAR",
						     "DEGREES",
						     "DIFFERENCE",
						     "EXP",
						     "EXTRACT",
						     "FLOOR",
						     "HOUR",
						     "IFNULL",
						     "INSERT",
						     "LCASE",
						     "LEFT",
						     "LENGTH",
						     "LOCATE",
						     "LOG",
						     "LOG10",
						     "LTRIM",
						     "MINUTE",
						     "MOD",
						     "MONTH",
						     "MONTHNAME",
						     "NOW",
						     "OCTET_LENGTH",
						     "PI",
						     "POSITION",
						     "POWER",
						     "QUARTER",
						     "RADIANS",
						     "RAND",
						     "REPEAT",
						     "REPLACE",
						     "RIGHT",
						     "ROUND",
						     "RTRIM",
						     "SECOND",
						     "SIGN",
						     "SIN",
						     "SOUNDEX",
						     "SPACE",
						     "SQRT",
						     "SUBSTRING",
						     "TAN",
						     "TIMESTAMPADD",
						     "TIMESTAMPDIFF",
						     "TRUNCATE",
						     "UCASE",
						     "USER",
						     "WEEK",
						     "YEAR",
						     "ATANH",
						     "COSH",
						     "SINH",
						     "TANH" };
    /**
     * NONE (-1) is never an array index; indexOfFunction returns it when no name matches.
     */
    public final static int
	    NONE = -1,
	    ABS = 0,
	    ACOS = 1,
	    ASCII = 2,
	    ASIN = 3,
	    ATAN = 4,
	    ATAN2 = 5,
	    BIT_LENGTH = 6,
	    CEILING = 7,
	    CHAR = 8,
	    CHAR_LENGTH = 9,
	    CHARACTER_LENGTH = 10,
	    CONCAT = 11,
	    CONVERT = 12,
	    COS = 13,
	    COT = 14,
	    CURDATE = 15,
	    CURRENT_DATE = 16,
	    CURRENT_TIME = 17,
	    CURRENT_TIMESTAMP = 18,
	    CURTIME = 19,
	    DATABASE = 20,
	    DAYNAME = 21,
	    DAYOFMONTH = 22,
	    DAYOFWEEK = 23,
	    DAYOFYEAR = 24,
	    DEGREES = 25,
	    DIFFERENCE = 26,
	    EXP = 27,
	    EXTRACT = 28,
	    FLOOR = 29,
	    HOUR = 30,
	    IFNULL = 31,
	    INSERT = 32,
	    LCASE = 33,
	    LEFT = 34,
	    LENGTH = 35,
	    LOCATE = 36,
	    LOG = 37,
	    LOG10 = 38,
	    LTRIM = 39,
	    MINUTE = 40,
	    MOD = 41,
	    MONTH = 42,
	    MONTHNAME = 43,
	    NOW = 44,
	    OCTET_LENGTH = 45,
	    PI = 46,
	    POSITION = 47,
	    POWER = 48,
	    QUARTER = 49,
	    RADIANS = 50,
	    RAND = 51,
	    REPEAT = 52,
	    REPLACE = 53,
	    RIGHT = 54,
	    ROUND = 55,
	    RTRIM = 56,
	    SECOND = 57,
	    SIGN = 58,
	    SIN = 59,
	    SOUNDEX = 60,
	    SPACE = 61,
	    SQRT = 62,
	    SUBSTRING = 63,
	    TAN = 64,
	    TIMESTAMPADD = 65,
	    TIMESTAMPDIFF = 66,
	    TRUNCATE = 67,
	    UCASE = 68,
	    USER = 69,
	    WEEK = 70,
	    YEAR = 71,
	    ATANH = 72,
	    COSH = 73,
	    SINH = 74,
	    TANH = 75;

    /**
     * Linear, case-insensitive search that returns the first matching index, so "abs" gives ABS
     * (0) and an unknown name gives NONE.
     */
    protected static int indexOfFunction( String functionName ) {

	int result = NONE;

	for( int i = 0; i < FUNCTION_NAMES.length; i++ ) {

	    if( functionName.equalsIgnoreCase( FUNCTION_NAMES[ i ] ) ) {

		result = i;
		break;
	    }
	}

	return result;
    }

    public FunctionEscape( Token node, BaseExceptions ex ) {

	super( node, ex );
    }

    /**
     * Reads the node's third child, the same token whose value getFunctionName returns.
     */
    public final int getFunctionType( ) {

	Token fun_spec = this.node.getFirstChild( );
	Token scalar_fun = fun_spec.getNextSibling( ).getNextSibling( );

	return scalar_fun.type;
    }

    public final String getFunctionName( ) {

	Token fun_spec = this.node.getFirstChild( );
	Token scalar_fun = fun_spec.getNextSibling( ).getNextSibling( );

	return scalar_fun.value;
    }

    public final String getFunctionCall( ) {

        // With name ABS and one argument formatted as -5 this gives "ABS(-5)"; with no arguments
        // it gives "ABS()".
        String funcCall = getFunctionName( ) + "(" + getParameterList( ) + ")";

	return funcCall;
    }

    /**
     * Runs from the ParameterizedEscape constructor after EscapeBase has set node, so node can be
     * read here. The arguments start at the first child of the node's fourth child.
     */
    @Override
    void init( ) {

	this.firstParam = this.node.getFirstChild( );
	this.firstParam = this.firstParam.getNextSibling( );
	this.firstParam = this.firstParam.getNextSibling( );
	this.firstParam = this.firstParam.getNextSibling( );
	this.firstParam = this.firstParam.getFirstChild( );
    }
}
