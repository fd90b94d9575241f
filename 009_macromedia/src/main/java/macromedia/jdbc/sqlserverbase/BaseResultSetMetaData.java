/*
 * Answers JDBC questions about a result set's columns by looking each one up in a
 * ColumnDescriptors object. Every per-column method goes through column(), which checks the index
 * against getColumnCount() before reading the description, so an out-of-range index always throws.
 * A few answers are derived rather than read: the label falls back to the name, the type name
 * falls back to the JDBC type's name, and the class name is mapped from the java.sql.Types code.
 * The no-argument constructor leaves both fields null, so init must run before any other call.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The metadata of a result set: its column descriptions (ColumnDescriptors,
 * numbered from 1), as the server or the driver described them.
 */
public class BaseResultSetMetaData implements ResultSetMetaData
{
    /**
     * Held as Object and cast to ColumnDescriptors on each use; a value of another type makes
     * every metadata call throw ClassCastException.
     */
    protected Object columns;
    protected BaseExceptions exceptions;

    /** For the reflective class creator, which calls init afterwards. */
    public BaseResultSetMetaData()
    {
    }

    public BaseResultSetMetaData(Object columns, BaseExceptions exceptions)
    {
        init(columns, exceptions);
    }

    public void init(Object columns, BaseExceptions exceptions)
    {
        this.columns = columns;
        this.exceptions = exceptions;
    }

    // The description of column (from 1); an index out of range throws.
    private ColumnInfo column(int column) throws SQLException
    {
        // With three columns, indexes 1 to 3 pass, while 0 or 4 throw error 6006 with SQLState
        // 42S22 and the index as text.
        if (column < 1 || column > getColumnCount()) {
            throw exceptions.getException(6006, new String[] {Integer.toString(column)}, "42S22");
        }
        return ((ColumnDescriptors) columns).getColumn(column);
    }

    @Override
    public int getColumnCount() throws SQLException
    {
        return ((ColumnDescriptors) columns).getColumnCount(1);
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException
    {
        return column(column).getIsAutoIncrement();
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException
    {
        return column(column).getIsCaseSensitive();
    }

    @Override
    public boolean isSearchable(int column) throws SQLException
    {
        // Any searchability other than typePredNone counts as searchable, so typePredChar and
        // typePredBasic both give true.
        return column(column).getIsSearchable() != java.sql.DatabaseMetaData.typePredNone;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException
    {
        return column(column).getIsCurrency();
    }

    @Override
    public int isNullable(int column) throws SQLException
    {
        return column(column).getIsNullable();
    }

    @Override
    public boolean isSigned(int column) throws SQLException
    {
        return column(column).getIsSigned();
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException
    {
        return column(column).getDisplaySize();
    }

    /** The label (the AS name); the name when the column has none. */
    @Override
    public String getColumnLabel(int column) throws SQLException
    {
        ColumnInfo c = column(column);
        // Never returns null. For "SELECT a AS x" this gives x; a column with no label gives its
        // name, and one with neither gives "".
        return c.label != null ? c.label : c.name != null ? c.name : "";
    }

    @Override
    public String getColumnName(int column) throws SQLException
    {
        ColumnInfo c = column(column);
        return c.name != null ? c.name : "";
    }

    /** The server does not say which schema, table or catalog a result column is of: "". */
    @Override
    public String getSchemaName(int column) throws SQLException
    {
        // The lookup runs only for its range check, so a bad index still throws even though the
        // answer is always "".
        column(column);
        return "";
    }

    @Override
    public int getPrecision(int column) throws SQLException
    {
        return column(column).getPrecision();
    }

    @Override
    public int getScale(int column) throws SQLException
    {
        return column(column).getScale();
    }

    @Override
    public String getTableName(int column) throws SQLException
    {
        column(column);
        return "";
    }

    @Override
    public String getCatalogName(int column) throws SQLException
    {
        column(column);
        return "";
    }

    @Override
    public int getColumnType(int column) throws SQLException
    {
        return column(column).getType();
    }

    /** The database's type name; a column the driver made has its JDBC type's name. */
    @Override
    public String getColumnTypeName(int column) throws SQLException
    {
        ColumnInfo c = column(column);
        // The database's own name wins when present; otherwise the JDBC type code is turned into a
        // name.
        if (c.getTypeName() != null) {
            return c.getTypeName();
        }
        try {
            // JDBCType.valueOf throws IllegalArgumentException for a code it does not know. For
            // example, Types.INTEGER gives "INTEGER", and an unknown code falls through to "".
            return java.sql.JDBCType.valueOf(c.getType()).getName();
        }
        catch (IllegalArgumentException e) {
            return "";
        }
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException
    {
        return column(column).getIsReadOnly();
    }

    @Override
    public boolean isWritable(int column) throws SQLException
    {
        return column(column).getIsWritable();
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException
    {
        return column(column).getIsDefinitelyWritable();
    }

    /** The class ResultSet.getObject gives for the column's type. */
    @Override
    public String getColumnClassName(int column) throws SQLException
    {
        // TINYINT and SMALLINT map to Integer rather than Byte or Short. CHAR, VARCHAR and every
        // code not listed (Types.OTHER, for example) reach the default and give String.
        switch (column(column).getType()) {
            case Types.BIT:
            case Types.BOOLEAN:
                return "java.lang.Boolean";
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return "java.lang.Integer";
            case Types.BIGINT:
                return "java.lang.Long";
            case Types.REAL:
                return "java.lang.Float";
            case Types.FLOAT:
            case Types.DOUBLE:
                return "java.lang.Double";
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "java.math.BigDecimal";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                // "[B" is what Class.getName returns for byte[].
                return "[B";
            case Types.DATE:
                return "java.sql.Date";
            case Types.TIME:
                return "java.sql.Time";
            case Types.TIMESTAMP:
                return "java.sql.Timestamp";
            case Types.BLOB:
                return "java.sql.Blob";
            case Types.CLOB:
                return "java.sql.Clob";
            case Types.NCLOB:
                return "java.sql.NClob";
            case Types.SQLXML:
                return "java.sql.SQLXML";
            default:
                return "java.lang.String";
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Only this object itself can be returned. Asking for an interface it does not implement
        // throws 6003 rather than returning null.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw exceptions.getException(6003, new String[] {"ResultSetMetaData.unwrap"});
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }
}
