/*
 * Keeps a character value as a String taken from the text of whatever object setData receives;
 * getObject and getStringNoConvert both return that String, or null while isNull is set.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A character value held as a String; every other type is converted from its text.
 */
public abstract class CharacterDataBase extends BaseData
{
    private static String footprint = "$Revision: #1 $";

    protected String value;

    protected CharacterDataBase(BaseConnection connection, int type)
    {
        this.connection = connection;
        this.type = type;
    }

    @Override
    public Object getObject() throws SQLException
    {
        return isNull ? null : value;
    }

    @Override
    public String getStringNoConvert() throws SQLException
    {
        return isNull ? null : value;
    }

    @Override
    public void setData(int dataType, Object data) throws SQLException
    {
        // A null input clears value along with setting isNull; the array fields are reset on every
        // set.
        isNull = data == null;
        value = isNull ? null : data.toString();
        valueInArray = false;
        valueArray = null;
    }
}
