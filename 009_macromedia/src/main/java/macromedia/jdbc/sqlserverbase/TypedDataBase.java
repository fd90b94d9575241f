package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A value held as whatever Java object it was set with, together with that object's data type code.
 */
public abstract class TypedDataBase extends BaseData
{
    private static String footprint = "$Revision: #1 $";

    protected Object value;

    protected TypedDataBase(BaseConnection connection, int type)
    {
        this.connection = connection;
        this.type = type;
    }

    @Override
    public boolean supportsType(int dataType)
    {
        return true;
    }

    @Override
    public Object getObject() throws SQLException
    {
        return isNull ? null : value;
    }

    @Override
    public void populate(BaseData source) throws SQLException
    {
        setData(source.getType(), source.getObject());
    }

    @Override
    public void setData(int dataType, Object data) throws SQLException
    {
        isNull = data == null;
        value = data;
        type = dataType;
        valueInArray = false;
        valueArray = null;
    }
}
