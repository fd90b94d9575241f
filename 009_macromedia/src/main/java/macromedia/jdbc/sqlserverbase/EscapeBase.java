/*
 * Wraps the parse Token of one escape, together with the exception source and a new ValueFormatter
 * that subclasses use to read and format the escape's parts.
 */
package macromedia.jdbc.sqlserverbase;

public class EscapeBase {

    private static String footprint = "$Revision: #3 $";

    /**
     * Codes compared with node.type in EscapeTranslator.translate to pick a wrapper; TIME, DATE
     * and TIMESTAMP share one branch there.
     */
    public static final int TIME = 0x2001;
    public static final int DATE = 0x2002;
    public static final int TIMESTAMP = 0x2004;
    public static final int FUNCTION = 0x2008;
    public static final int QUERY_SPEC = 0x2010;
    public static final int PROCEDURE_CALL = 0x2011;
    public static final int CALL_ESCAPE = 0x2012;
    public static final int ESCAPE = 0x2014;
    public static final int NATIVE = 0x2015;
    public static final int OUTER_JOIN = 0x2016;

    public EscapeBase( Token node, BaseExceptions ex ) {

	// Save the escape's parse node
	this.node = node;

	// Save off exception generator
	this.exceptions = ex;

	// Get a formatter
	this.formatter = new ValueFormatter( );
    }

    public final int getType( ) {

	return this.node.type;
    }

    BaseExceptions	exceptions;
    ValueFormatter	formatter;
    Token		node;
}
