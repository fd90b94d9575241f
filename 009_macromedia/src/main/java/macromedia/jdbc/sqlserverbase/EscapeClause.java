/*
 * Reads the escape character from the parse tree of an escape clause, where the like spec is the
 * node's third child.
 */
package macromedia.jdbc.sqlserverbase;

public class EscapeClause extends EscapeBase {

    private static String footprint = "$Revision: #1 $";

    public EscapeClause( Token node, BaseExceptions ex ) {

	super( node, ex );
    }

    public final char getEscapeChar( ) {

	char escapeChar = 0;
	Token sql_spec = this.node.getFirstChild( ).getNextSibling( );
	Token like_spec = sql_spec.getNextSibling( );
	String escStr = like_spec.value;

	// Only a quoted single character, three characters long, counts: "'!'" yields '!', and any
	// other length leaves 0.
	if( escStr.length( ) == 3 ) {

	    // A single character between quotes
	    escapeChar = escStr.charAt( 1 );
	}

	return escapeChar;
    }
}
