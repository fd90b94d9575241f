/*
 * Describes one result column, holding its raw TDS metadata (native type code, precision, buffer
 * length, raw name and bytes) together with the value holder and conversion helpers used while
 * reading it. Each metadata getter returns the base column of an attached CryptoMetadata when
 * hasMetaData holds, and the column's own inherited fields otherwise. The TdsConnection taken in
 * the constructor supplies both the column-encryption setting and charset resolution.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.ce.CryptoMetadata;
import macromedia.jdbc.sqlserver.tds.TdsConnection;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserverbase.ColumnInfo;
import macromedia.sqlserverutil.ByteCodec;

public class ResultColumn extends ColumnInfo {

	private static String footprint = "$Revision$";
 
    public byte nativeTypeCode;
    public int precisionValue;
    public int bufferLength;
    public String rawName;
    public byte[] rawValue;

    public BaseData valueHolder;
    public ValueEncoder handler;
    public ColumnValueConverter writer;
    public ByteCodec codePage;

    public boolean isNullValue;
    private TdsConnection connection;
    private CryptoMetadata metaData;
    private int metaIndex;
    
    
    /**
     * The connection's implConnection must be a SQLServerImplConnection, or the cast throws
     * ClassCastException.
     */
    public ResultColumn(BaseConnection connection)
    {
    	this.connection = ((SQLServerImplConnection)connection.implConnection).tdsConnection;
    }
    
    /**
     * Resolves the Java charset from rawValue when it is set, otherwise from the connection's raw
     * buffer; returns null when neither exists or when resolution throws SQLException.
     */
    @Override
    public String getExportColumnCodePage() {
		String result = null;
		try {
			if (rawValue != null) {
				result = connection.resolveJavaCharset(rawValue);
			} else if (connection.getRawBuffer() != null) {
				result = connection.resolveJavaCharset(connection.getRawBuffer());
			}
		} catch (SQLException e) {}
		return result;
    } 
    
    
    
    @Override
    public int getNativeType() {
    	if (hasMetaData()) {
    		return metaData.getBaseColumn().nativeTypeCode;
    	}
    	return nativeTypeCode;
    }
    
    @Override
    public String getTypeName() {
        if (hasMetaData()) {
            return metaData.getBaseColumn().typeName;
        }
        return typeName;
    }

    @Override
    public int getDisplaySize() {
        if (hasMetaData()) {
            return metaData.getBaseColumn().displaySize;
        }
        return displaySize;
    }

    
    @Override
    public int getType() {
        if (hasMetaData()) {
            return metaData.getBaseColumn().type;
        }
        return type;
    }

    /**
     * Returns the same value as getType in both branches.
     */
    @Override
    public int getSqlType() {
        if (hasMetaData()) {
            return metaData.getBaseColumn().type;
        }
        return type;
    }

    @Override
    public boolean getIsAutoIncrement() {
        if (hasMetaData()) {
            return metaData.getBaseColumn().isAutoIncrement;
        }
        return isAutoIncrement;
    }
    
    /**
     * Writes the flag to this column and, when hasMetaData holds, to the base column as well, so
     * the getter agrees with it whichever branch runs.
     */
    @Override
    public void setIsAutoIncrement(boolean inc) {
        isAutoIncrement = inc;
        if (hasMetaData()) {
            metaData.getBaseColumn().isAutoIncrement = inc;
        }
    }

    @Override
    public boolean getIsCurrency() {
        if (hasMetaData()) {
            return metaData.getBaseColumn().isCurrency;
        }
        return isCurrency;
    }

    @Override
    public boolean getIsDefinitelyWritable() {
        if (hasMetaData()) {
            return metaData.getBaseColumn().isDefinitelyWritable;
        }
        return isDefinitelyWritable;
    }

    @Override
    public int getIsNullable() {
        if (hasMetaData()) {
            return metaData.getBaseColumn().isNullable;
        }
        return isNullable;
    }

    @Override
    public boolean getIsReadOnly() {
        if (hasMetaData()) {
            return metaData.getBaseColumn().isReadOnly;
        }
        return isReadOnly;
    }

    @Override
    public boolean getIsWritable() {
        if (hasMetaData()) {
            return metaData.getBaseColumn().isWritable;
        }
        return isWritable;
    }

    @Override
    public int getIsSearchable() {
        if (hasMetaData()) {
            return metaData.getBaseColumn().isSearchable;
        }
        return isSearchable;
    }

    @Override
    public boolean getIsSigned() {
        if (hasMetaData()) {
            return metaData.getBaseColumn().isSigned;
        }
        return isSigned;
    }

    @Override
    public int getPrecision() {
        if (hasMetaData()) {
            return metaData.getBaseColumn().precision;
        }
        return precision;
    }

    /**
     * Both branches report precision as the octet length.
     */
    @Override
    public int getCharOctetLength() {
        if (hasMetaData()) {
            return metaData.getBaseColumn().precision;
        }
        return precision;
    }

    @Override
    public int getScale() {
        if (hasMetaData()) {
            return metaData.getBaseColumn().scale;
        }
        return scale;
    }

    @Override
    public boolean getIsCaseSensitive() throws SQLException {
        if (hasMetaData()) {
            return metaData.getBaseColumn().isCaseSensitive;
        }
        return isCaseSensitive;
    }
    
    
    /**
     * Checked on every call, so an attached CryptoMetadata is ignored while the connection's
     * columnEncryption setting is 0.
     */
    public boolean hasMetaData() {
        return (null != metaData && ((SQLServerImplConnection)connection.connection.implConnection).columnEncryption != 0);
    }
    
    
    public CryptoMetadata getMetaData() {
        return metaData;
    }
    
    /**
     * Attaching metadata changes the getters only while columnEncryption is nonzero.
     */
    public void setMetaData(CryptoMetadata metadata) {
        this.metaData = metadata;
    }
    
    
    public int getMetaIndex() {
        return metaIndex;
    }
    
    public void setMetaIndex(int index) {
        this.metaIndex = index;
    }
    
    
}
