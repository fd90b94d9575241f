package macromedia.jdbc.sqlserverbase;

/**
 * The table types a database has (DatabaseMetaData.getTableTypes), when the
 * metadata cache knows them without a query: one row (TABLE_TYPE) a type.
 */
public class TableTypeList extends CatalogRows
{
    public TableTypeList(BaseConnection connection)
    {
        super(connection);
    }
}
