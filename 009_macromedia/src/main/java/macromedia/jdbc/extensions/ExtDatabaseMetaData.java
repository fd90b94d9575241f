package macromedia.jdbc.extensions;

import java.sql.SQLException;

/**
 * Driver extension of java.sql.DatabaseMetaData: the maximum lengths of the client
 * information properties the database takes (-1 when one is not supported).
 */
public interface ExtDatabaseMetaData {

    int getClientAccountingInfoLength() throws SQLException;

    int getClientActionLength() throws SQLException;

    int getClientApplicationNameLength() throws SQLException;

    int getClientHostNameLength() throws SQLException;

    int getClientIDLength() throws SQLException;

    int getClientModuleLength() throws SQLException;

    int getClientProgramIDLength() throws SQLException;

    int getClientUserLength() throws SQLException;
}
