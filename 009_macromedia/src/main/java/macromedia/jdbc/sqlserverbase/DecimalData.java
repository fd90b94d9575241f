/*
 * Reuses SmallIntValue for decimal columns, passing its constructor the connection and the code 3.
 */
package macromedia.jdbc.sqlserverbase;

public class DecimalData extends SmallIntValue
{

    private static String footprint = "$Revision: #1 $";

    public DecimalData(BaseConnection baseconnection)
    {
        super(baseconnection, 3);
    }
}
