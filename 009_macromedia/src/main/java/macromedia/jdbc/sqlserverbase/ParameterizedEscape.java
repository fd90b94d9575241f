/*
 * Base for escapes that take an argument list. The constructor calls init so that a subclass can
 * set firstParam, and the getters then walk firstParam's siblings, counting, picking or joining
 * the value tokens that formatter turns into text.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

class ParameterizedEscape extends EscapeBase {

    private static String footprint = "$Revision: #1 $";

    public ParameterizedEscape( Token node, BaseExceptions ex ) {

	super( node, ex );
	init( );
    }

    public final int getParameterCount( ) {

	Token parameter = this.firstParam;
	int count = 0;

	while( parameter != null ) {

	    // 1024 marks a value token
	    if( parameter.type == 1024 ) {

		count++;
	    }

	    parameter = parameter.getNextSibling( );
	}

	return count;
    }

    /**
     * Values are numbered from 1, so getParameter(2) returns the second value token; 0, a negative
     * number or a number past the last value returns null.
     */
    public final StringBuilder getParameter( int number ) {

	Token parameter = this.firstParam;
	int count = 0;

	while( parameter != null ) {

	    // Because of &&, ++count runs only for value tokens.
	    if( parameter.type == 1024 && ++count == number ) {

		return new StringBuilder( ).append( formatValue( parameter ) );
	    }

	    parameter = parameter.getNextSibling( );
	}

	return null;
    }

    public final String getParameterList( ) {

	StringBuilder param_list = new StringBuilder( );
	String separator = ", ";
	Token parameter = this.firstParam;

	while( parameter != null ) {

	    // Tokens of any other type add nothing to the list.
	    if( parameter.type == 1024 ) {

		param_list.append( formatValue( parameter ) );
	    }
	    // 1019 marks a separator token
	    else if( parameter.type == 1019 ) {

		param_list.append( separator );
	    }

	    parameter = parameter.getNextSibling( );
	}

	return new String( param_list );
    }

    void init( ) {
    }

    private String formatValue( Token node ) {

	try {

	    return formatter.format( node, false, exceptions );
	}
	catch( SQLException e ) {

	    // Tolerate conversion failure by returning null.
	    return null;
	}
    }

    Token firstParam;
}
