package macromedia.jdbc.sqlserverbase;

public class TypedData extends TypedDataBase {
    /**
     * Constructor
     * 
     * @param conn the BaseConnection to assosiate the data with
     */
    public TypedData(BaseConnection conn) {
        super(conn, 9);
    }
}
