package macromedia.jdbc.sqlserverbase;

import java.util.Properties;

/**
 * The type information a value is created with: SQL type, precision, scale
 * and the character transliterator (ColumnValue, ErrorCodes.DEFAULT).
 */
public interface ColumnMetadata
{
    int getSqlType();

    int getPrecision();

    int getScale();

    /**
     * The codec for character data of this column, or null for the default.
     */
    macromedia.sqlserverutil.ByteCodec getTransliterator(Properties props);
}
