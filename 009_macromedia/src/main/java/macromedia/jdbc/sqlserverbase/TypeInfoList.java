package macromedia.jdbc.sqlserverbase;

/**
 * The data types a database has (DatabaseMetaData.getTypeInfo), when the
 * metadata cache knows them without a query: one row a type, in the columns
 * of getTypeInfo.
 */
public class TypeInfoList extends CatalogRows
{
    public TypeInfoList(BaseConnection connection)
    {
        super(connection);
    }
}
