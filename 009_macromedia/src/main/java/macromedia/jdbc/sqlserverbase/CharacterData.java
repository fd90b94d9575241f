/*
 * Binds CharacterDataBase to a connection, always passing 1 as its second constructor argument.
 */
package macromedia.jdbc.sqlserverbase;

public class CharacterData extends CharacterDataBase {
    private static String footprint = "$Revision: #1 $";

    public CharacterData(BaseConnection conn) {
        super(conn, 1);
    }
}
