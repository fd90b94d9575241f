package macromedia.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * An exact number held in the server's bytes (SMALLMONEY, DECIMAL), converted to a BigDecimal on access.
 */
public abstract class BigDecimalBasedData extends BaseData
{
    private static String footprint = "$Revision: #1 $";

    protected byte[] data;
    protected int dataLength;

    /** A converted value a subclass keeps (it clears bigDecimalCached whenever its bytes change). */
    protected BigDecimal cachedBigDecimal;
    protected boolean bigDecimalCached;

    protected BigDecimalBasedData(BaseConnection connection, int type, int length, int precision, int scale)
    {
        this.connection = connection;
        this.type = type;
        this.data = new byte[length];
        this.dataLength = length;
    }

    /** The value of the bytes in data. */
    protected abstract BigDecimal nativeToBigDecimal() throws SQLException;

    @Override
    public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        return bigDecimalCached ? cachedBigDecimal : nativeToBigDecimal();
    }

    @Override
    public Object getObject() throws SQLException
    {
        return getBigDecimal(connection.exceptions);
    }

    @Override
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        String s = getBigDecimal(exceptions).toPlainString();
        if (maxLength != -1 && s.length() > maxLength)
            s = s.substring(0, maxLength);
        return s;
    }
}
