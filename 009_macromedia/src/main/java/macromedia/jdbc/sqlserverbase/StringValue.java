/*
 * Passes the first token and exceptions to EscapeBase; getStringValue, being final, always returns
 * the inherited node's value field.
 */
package macromedia.jdbc.sqlserverbase;

/** Escape that yields a string value.
 *
 */
public class StringValue extends EscapeBase
{
	private static String footprint = "$Revision: #2 $";

	public StringValue(Token firstToken, BaseExceptions exceptions)
	{
		super(firstToken, exceptions);
	}

	public final String getStringValue()
	{
		return this.node.value;
	}
}
