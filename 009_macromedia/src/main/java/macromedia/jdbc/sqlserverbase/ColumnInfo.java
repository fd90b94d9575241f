package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.Properties;

/**
 * The description of a result column: JDBC type, names, size and flags, as
 * ResultSetMetaData reports them. ResultColumn (a column the server described)
 * extends it.
 */
public class ColumnInfo
{
    /** The java.sql.Types type. */
    public int type;
    public String name;
    public String label;
    public String typeName;
    public int precision;
    public int scale;
    public int displaySize;
    public int maxLength;
    /** A ResultSetMetaData.columnNo* constant. */
    public int isNullable;
    /** A DatabaseMetaData.typePred* constant. */
    public int isSearchable;
    public boolean isSigned;
    public boolean isAutoIncrement;
    public boolean isCaseSensitive;
    public boolean isCurrency;
    public boolean isReadOnly;
    public boolean isWritable;
    public boolean isDefinitelyWritable;
    /** A column the server keeps for itself (a cursor's ROWSTAT), which the application does not see. */
    public boolean isHidden;
    /** The codec of the column's character data; null: the connection's default. */
    public macromedia.sqlserverutil.ByteCodec transliterator;

    public ColumnInfo()
    {
    }

    public ColumnInfo(int type)
    {
        this.type = type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }

    public int getSqlType()
    {
        return type;
    }

    /** The server's own type code; a column the driver made has only its JDBC type. */
    public int getNativeType()
    {
        return type;
    }

    public String getTypeName()
    {
        return typeName;
    }

    public int getPrecision()
    {
        return precision;
    }

    public int getScale()
    {
        return scale;
    }

    public int getDisplaySize()
    {
        return displaySize;
    }

    public int getCharOctetLength()
    {
        return precision;
    }

    public int getIsNullable()
    {
        return isNullable;
    }

    public int getIsSearchable()
    {
        return isSearchable;
    }

    public boolean getIsSigned()
    {
        return isSigned;
    }

    public boolean getIsAutoIncrement()
    {
        return isAutoIncrement;
    }

    public void setIsAutoIncrement(boolean isAutoIncrement)
    {
        this.isAutoIncrement = isAutoIncrement;
    }

    public boolean getIsCaseSensitive() throws SQLException
    {
        return isCaseSensitive;
    }

    public boolean getIsCurrency()
    {
        return isCurrency;
    }

    public boolean getIsReadOnly()
    {
        return isReadOnly;
    }

    public boolean getIsWritable()
    {
        return isWritable;
    }

    public boolean getIsDefinitelyWritable()
    {
        return isDefinitelyWritable;
    }

    /** The code page of the column's character data; null: the connection's. */
    public String getExportColumnCodePage()
    {
        return null;
    }

    public macromedia.sqlserverutil.ByteCodec getTransliterator(Properties charsetInfo)
    {
        return transliterator;
    }
}
