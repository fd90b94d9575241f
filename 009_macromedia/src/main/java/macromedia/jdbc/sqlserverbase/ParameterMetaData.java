/*
 * Answers the JDBC parameter metadata calls from a ParameterMetaDataInfo. The types the server
 * described give the type, scale, precision and type name, while the registered output columns and
 * the input values already set give each parameter's mode. Every per-parameter method first checks
 * the index through described, and a parameter with no description gets neutral answers such as 0,
 * null or Types.OTHER. The info must be set by the constructor or by init before any call.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.sql.Types;

/**
 * The parameter metadata of a prepared statement: the types the server
 * described for its parameters, and which are output parameters.
 */
public class ParameterMetaData implements java.sql.ParameterMetaData
{
    protected ParameterMetaDataInfo info;

    /** For the reflective class creator, which calls init afterwards. */
    public ParameterMetaData()
    {
    }

    public ParameterMetaData(ParameterMetaDataInfo info)
    {
        init(info);
    }

    public void init(ParameterMetaDataInfo info)
    {
        this.info = info;
    }

    /** The JDBC type of a SQL Server type name (without length). */
    static int sqlTypeOf(String typeName)
    {
        // Matching ignores case, so NVarChar and nvarchar give the same type; money and smallmoney
        // map to DECIMAL, uniqueidentifier to CHAR, float to DOUBLE, and any name not listed to
        // Types.OTHER.
        switch (typeName.toLowerCase()) {
            case "bit": return Types.BIT;
            case "tinyint": return Types.TINYINT;
            case "smallint": return Types.SMALLINT;
            case "int": return Types.INTEGER;
            case "bigint": return Types.BIGINT;
            case "real": return Types.REAL;
            case "float": return Types.DOUBLE;
            case "decimal":
            case "money":
            case "smallmoney": return Types.DECIMAL;
            case "numeric": return Types.NUMERIC;
            case "char":
            case "uniqueidentifier": return Types.CHAR;
            case "varchar": return Types.VARCHAR;
            case "text": return Types.LONGVARCHAR;
            case "nchar": return Types.NCHAR;
            case "nvarchar": return Types.NVARCHAR;
            case "ntext": return Types.LONGNVARCHAR;
            case "binary": return Types.BINARY;
            case "varbinary": return Types.VARBINARY;
            case "image": return Types.LONGVARBINARY;
            case "date": return Types.DATE;
            case "time": return Types.TIME;
            case "datetime":
            case "datetime2":
            case "smalldatetime": return Types.TIMESTAMP;
            case "datetimeoffset": return -155;
            case "xml": return Types.SQLXML;
            default: return Types.OTHER;
        }
    }

    private ColumnValue described(int param) throws SQLException
    {
        // The index is checked against the number of parameter values and gives SQLState 07009
        // outside 1 to count; within range the result is still null when the server described
        // nothing for that parameter.
        if (param < 1 || param > info.count()) {
            throw new SQLException(BaseMessages.PREFIX + "Parameter index out of range: " + param, "07009");
        }
        return info.getDescribeColumn(param);
    }

    @Override
    public int getParameterCount() throws SQLException
    {
        return info.count();
    }

    @Override
    public int isNullable(int param) throws SQLException
    {
        // Called only for its index check; nullability is never known here.
        described(param);
        return parameterNullableUnknown;
    }

    @Override
    public boolean isSigned(int param) throws SQLException
    {
        // Derived from the JDBC type, so an undescribed parameter (Types.OTHER) counts as
        // unsigned; TINYINT and BIT also count as unsigned.
        switch (getParameterType(param)) {
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                return true;
            default:
                return false;
        }
    }

    @Override
    public int getPrecision(int param) throws SQLException
    {
        // precisions is a parallel array indexed from 0, hence param - 1.
        return described(param) == null ? 0 : info.precisions[param - 1];
    }

    @Override
    public int getScale(int param) throws SQLException
    {
        ColumnValue c = described(param);
        return c == null ? 0 : c.scale;
    }

    @Override
    public int getParameterType(int param) throws SQLException
    {
        ColumnValue c = described(param);
        return c == null ? Types.OTHER : c.sqlType;
    }

    @Override
    public String getParameterTypeName(int param) throws SQLException
    {
        return described(param) == null ? null : info.typeNames[param - 1];
    }

    @Override
    public String getParameterClassName(int param) throws SQLException
    {
        // TINYINT and SMALLINT are reported as Integer; any type not listed, such as the character
        // types, falls back to String.
        switch (getParameterType(param)) {
            case Types.BIT: return Boolean.class.getName();
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER: return Integer.class.getName();
            case Types.BIGINT: return Long.class.getName();
            case Types.REAL: return Float.class.getName();
            case Types.DOUBLE: return Double.class.getName();
            case Types.DECIMAL:
            case Types.NUMERIC: return java.math.BigDecimal.class.getName();
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY: return byte[].class.getName();
            case Types.DATE: return java.sql.Date.class.getName();
            case Types.TIME: return java.sql.Time.class.getName();
            case Types.TIMESTAMP: return java.sql.Timestamp.class.getName();
            case Types.OTHER: return Object.class.getName();
            default: return String.class.getName();
        }
    }

    @Override
    public int getParameterMode(int param) throws SQLException
    {
        described(param);
        // With no registered output column the parameter is input. With one, a value already set
        // as input makes it in-out, and otherwise it is out. For example, an output registered at
        // index 2 with no value set gives parameterModeOut.
        if (info.getColumn(param, 2) == null) {
            return parameterModeIn;
        }
        return info.columns[param - 1].isDataSet() ? parameterModeInOut : parameterModeOut;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Only this object itself can be unwrapped; any other interface raises HYC00.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException(BaseMessages.PREFIX + "Unsupported method: ParameterMetaData.unwrap", "HYC00");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }
}
