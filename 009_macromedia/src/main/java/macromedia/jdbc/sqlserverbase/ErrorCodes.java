package macromedia.jdbc.sqlserverbase;

import java.util.Properties;

/**
 * Shared type information constants for value creation
 * (ConnectionBase.createData / createDataInstance).
 */
public final class ErrorCodes
{
    /**
     * No column behind the value: default SQL type, no precision, no scale,
     * the connection's default transliterator.
     */
    public static final ColumnMetadata DEFAULT = new ColumnMetadata() {
        @Override
        public int getSqlType() { return ColumnValue.DEFAULT_SQL_TYPE; }
        @Override
        public int getPrecision() { return 0; }
        @Override
        public int getScale() { return -1; }
        @Override
        public macromedia.sqlserverutil.ByteCodec getTransliterator(Properties props) { return null; }
    };

    private ErrorCodes()
    {
    }
}
