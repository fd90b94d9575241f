/*
 * Turns a parsed escape node into replacement SQL text. translate switches on the node's type,
 * wraps the node in the matching escape class and passes it to a protected translate hook. The
 * result is stored in escapeText, and for a column list a WHERE clause is stored in whereText;
 * both are read back through the getters after the call. Every hook but translateColumnList
 * returns null here, and appendPadding, getTranslationNeeded and isPassThrough supply default
 * answers.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

import macromedia.sqlserverutil.Checks;

public class EscapeTranslator {

    private static String footprint = "$Revision: #5 $";

    protected BaseStatement parser;

    public EscapeTranslator( ) {
    }

    protected void	setParser( BaseStatement ps ) {
	this.parser = ps;
    }

    public void reset( ) {
    }

    public void setConnInfo( ConnectionInfo connInfo ) {

	this.connInfo = connInfo;
    }

    public void setExceptions( BaseExceptions exceptions ) {

	this.exceptions = exceptions;
    }

    public String translateCallEscape( CallEscape v ) throws SQLException {

	return null;
    }

    public String translateFunctionEscape( FunctionEscape v ) throws SQLException {

	return null;
    }

    public String translateTimestampEscape( TimestampEscape v ) throws SQLException {

	return null;
    }

    public String translateEscapeClause( EscapeClause v ) throws SQLException {

	return null;
    }

    public String translateNativeEscape( StringValue v ) throws SQLException {

	return null;
    }

    public String translateOuterJoin( OuterJoinEscape v ) throws SQLException {

	return null;
    }

    /**
     * Joins each column, followed by its alias if it has one, with ", " between entries: columns a
     * (alias x) and b give "a x, b", and a list with no columns gives an empty string.
     */
    public String translateColumnList( ColumnListEscape v ) throws SQLException {

	boolean first = true;
	StringBuilder all_cols = new StringBuilder( "" );

	while( v.nextColumn( ) ) {

	    String col_name = v.getColumnName( );
	    String col_alias = v.getColumnAlias( );

	    if( first ) {

		first = false;
	    }
	    else {

		all_cols.append( ", " );
	    }

	    all_cols.append( col_name );

	    if( col_alias != null ) {

		all_cols.append( " " );
		all_cols.append( col_alias );
	    }
	}

	return all_cols.toString( );
    }

    /**
     * Called once per condition by buildWhereClause with that condition's field count; here it
     * adds nothing.
     */
    public void appendPadding( StringBuilder where_clause, int field_count ) {
    }

    /**
     * Puts " ) AND " before every condition except the first of a new clause, then opens the
     * matching parentheses just after the six-character "WHERE " prefix. With no clause and
     * conditions a, b, c the text "WHERE a ) AND b ) AND c" needs two opens and becomes "WHERE  (
     * (a ) AND b ) AND c". A passed-in clause is extended, so its first added condition is also
     * preceded by " ) AND ".
     */
    private final String buildWhereClause( ColumnListEscape v, String clause ) {

	int parens_needed = 0;
	boolean last_time = true;
	StringBuilder result;

	if( clause == null ) {

	    result = new StringBuilder( "WHERE " );
	}
	else {

	    result = new StringBuilder( clause );
	    last_time = false;
	}

	while( v.nextCondition( ) ) {

	    // Don't want to modify the string we're passed in here
	    StringBuilder equality = new StringBuilder( v.getCondition( ) );
	    appendPadding( equality, v.getConditionFieldCount( ) );

	    if( last_time ) {

		last_time = false;
	    }
	    else {

	        // Separate with AND
		result.append( " ) AND " );

		// Add the new parens
		parens_needed++;
	    }

	    // Add the equality
	    result.append( equality.toString( ) );
	}

	// Add in all the parentheses at the right places
	while( parens_needed != 0 ) {

	    // Offset 6 is the length of "WHERE ", so each open lands right after that prefix.
	    result.insert( 6, " (" );
	    parens_needed--;
	}

	return result.toString( );
    }

    public final void translate( Token node, String whereClause ) throws SQLException {

	// PROCEDURE_CALL and CALL_ESCAPE share the call branch the way the three time types share the
	// timestamp branch; only QUERY_SPEC sets whereText to something other than null.
	switch( node.type ) {

	    case EscapeBase.TIME:

	    case EscapeBase.DATE:

	    case EscapeBase.TIMESTAMP:

		// We have a timestamp escape
		TimestampEscape ts_esc = new TimestampEscape( node, exceptions );

		this.escapeText = translateTimestampEscape( ts_esc );
		this.whereText = null;
		break;

	    case EscapeBase.FUNCTION:

		// We have a function escape
		FunctionEscape fun_esc = new FunctionEscape( node, exceptions );

		this.escapeText = translateFunctionEscape( fun_esc );
		this.whereText = null;
		break;

	    case EscapeBase.QUERY_SPEC:

		// We have a column list
		ColumnListEscape col_list = new ColumnListEscape( node, exceptions );

		this.escapeText = translateColumnList( col_list );
		this.whereText = buildWhereClause( col_list, whereClause );
		break;

	    case EscapeBase.PROCEDURE_CALL:

	    case EscapeBase.CALL_ESCAPE:

		// We have an escape to call a procedure
		CallEscape call_esc = new CallEscape( node, exceptions );

		this.escapeText = translateCallEscape( call_esc );
		this.whereText = null;
		break;

	    case EscapeBase.ESCAPE:

		// We have an escape clause
		EscapeClause esc_clause = new EscapeClause( node, exceptions );

		this.escapeText = translateEscapeClause( esc_clause );
		this.whereText = null;
		break;

	    case EscapeBase.NATIVE:

		// We have a native escape
		StringValue native_esc = new StringValue( node, exceptions );

		this.escapeText = translateNativeEscape( native_esc );
		this.whereText = null;
		break;

	    case EscapeBase.OUTER_JOIN:

		// We have an outer join escape
		OuterJoinEscape oj_esc = new OuterJoinEscape( node, exceptions );

		this.escapeText = translateOuterJoin( oj_esc );
		this.whereText = null;
		break;

	    default:

		Checks.check( "Unknown escape type.", false );
	}
    }

    public final String getEscapeText( ) {

	return this.escapeText;
    }

    public final String getWhereText( ) {

	return this.whereText;
    }

    public boolean isPassThrough( ) {

      return false;
    }
    // Constants related to the level of translation required
    protected static final int TRANSLATION_NONE = 0;
    protected static final int TRANSLATION_PARTIAL = 1;
    protected static final int TRANSLATION_FULL = 2;

    protected ConnectionInfo connInfo;
    protected BaseExceptions exceptions;

    /**
     * Returns full translation for any connection type here.
     */
    public int getTranslationNeeded( int native_conn_type ) {

	return TRANSLATION_FULL;
    }

    private String escapeText;
    private String whereText;
}
