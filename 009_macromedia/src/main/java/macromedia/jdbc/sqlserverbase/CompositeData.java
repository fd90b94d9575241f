package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/* CompositeData is the base class for types whose values consist of fields.
 */

public abstract class CompositeData extends BaseData {
    // Returns the number of fields in the composite type
    public abstract int getNumFields();

    // Gets the field indicated by ordinal
    public abstract BaseData getField(int ordinal)
            throws SQLException;

    // Returns the type code of a field
    public abstract int getFieldType(int ordinal);

    // Returns the type name of the composite type
    public abstract String getSQLTypeName();
}
