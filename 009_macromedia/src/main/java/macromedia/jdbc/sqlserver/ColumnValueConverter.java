package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserverbase.ResourceHandle;

/** ColumnValueConverter converts a column value read through a TDS reader.
 */
public interface ColumnValueConverter extends ResourceHandle {

    BaseData convertIntValue(TdsTokenReader tdsReader, int dataType) throws SQLException;
    BaseData convertBytesValue(TdsTokenReader tdsReader, byte[] bytesValue) throws SQLException;
}
