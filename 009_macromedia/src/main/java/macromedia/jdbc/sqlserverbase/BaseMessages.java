/*
 * Holds a fixed catalogue of driver messages and answers two lookups by numeric id: the message
 * text and its default SQL state. At class load the static table is indexed by id into a map, and
 * every instance reads that one map. getMessage fills the positional placeholders with the
 * caller's arguments and can add the driver prefix. getSqlState supplies the state that
 * BaseExceptions.getException uses when its caller names none. An id missing from the table does
 * not throw: getMessage returns an "Internal error" text that names the id, and getSqlState
 * returns HY000.
 */
package macromedia.jdbc.sqlserverbase;

import java.util.HashMap;
import java.util.Map;

/**
 * The driver's message catalogue: the text and the default SQL state of each
 * message id the driver raises. "{0}", "{1}", ... in a text take the arguments.
 */
public class BaseMessages
{
    /** Put before every text handed to the application. */
    public static final String PREFIX = "[Macromedia][SQLServer JDBC Driver]";

    /**
     * Each row holds three strings in a fixed order: the id as decimal text, a five-character
     * SQLSTATE, and a text template. Because rows are stored in a map keyed by id, two rows with
     * the same id would leave only the later one. Some texts occur under more than one id (6003
     * and 6137, for example), and each keeps its own entry.
     */
    private static final String[][] TABLE = {
        // id, SQL state, text
        {"6001", "HY000", "Unexpected exception: {0}"},
        {"6002", "HY000", "Invalid parameter value in {0}."},
        {"6003", "HYC00", "Unsupported method: {0}"},
        {"6004", "24000", "The result set is not positioned on a row."},
        {"6005", "42S22", "Column not found: {0}"},
        {"6006", "42S22", "Column index out of range: {0}"},
        {"6007", "HY010", "Column {0} has already been read; columns must be read in order."},
        {"6008", "HY000", "The column value is not of the requested type."},
        {"6009", "08003", "The object has been closed."},
        {"6010", "42000", "Syntax error in a JDBC escape: {0}."},
        {"6022", "HY004", "Unsupported data type."},
        {"6024", "22018", "Value can not be converted to the requested type."},
        {"6031", "HY000", "The stream holds more characters than its declared length."},
        {"6042", "HY109", "Invalid cursor position."},
        {"6044", "HY000", "The evaluation period of this driver has expired."},
        {"6045", "HY009", "A table name is required."},
        {"6049", "HYT00", "Timeout expired."},
        {"6053", "HY000", "A query may not be executed in a batch."},
        {"6054", "HY000", "The result set is not updatable."},
        {"6055", "HY000", "The column is not updatable."},
        {"6058", "HY000", "The operation is not allowed on the insert row."},
        {"6061", "HY000", "The result set is not positioned on the insert row."},
        {"6064", "HY000", "Error reading the search pattern."},
        {"6065", "HY000", "The buffer is too small for the requested length."},
        {"6069", "HY000", "Invalid position or length in {0}."},
        {"6077", "HY000", "The position is beyond the end of the object."},
        {"6078", "HY008", "The operation was cancelled."},
        {"6085", "HYT00", "The transaction timed out."},
        {"6089", "24000", "The current row has been deleted."},
        {"6102", "HY000", "Column {0} of the insert row has not been set."},
        {"6104", "22003", "Numeric value out of range."},
        {"6137", "HYC00", "Unsupported method: {0}"},
        {"6150", "08S01", "The object is no longer valid: the connection to the server was lost."},
        {"6176", "HY000", "The bulk load failed."},
        {"6177", "HY000", "The bulk load of {0} rows is over the licence's row limit of {1}."},
        {"6185", "HYC00", "Unsupported data type: {0}"},
        {"6197", "HY000", "The licence term of this driver has expired."},
        {"6199", "HY000", "The licence file of this driver could not be read."},
        {"6200", "HY000", "The statement did not return a result set."},
        {"6201", "HY000", "The statement returned a result set."},
        {"6202", "HY000", "The driver is locked: writes and transactions need the application key (unlock)."},
        {"6601", "07002", "Parameter {0} has not been set."},
        {"6602", "07009", "Parameter index out of range: {0}."},
        {"6603", "HY000", "{0} may not be called on a PreparedStatement or CallableStatement."},
        {"6606", "07009", "Parameter {0} was not registered as an output parameter."},
        {"6607", "HY000", "No generated keys: the statement was not run with RETURN_GENERATED_KEYS or key columns."},
        {"7002", "08001", "The server reported an error in the session state."},
        {"7004", "08006", "Unexpected {0} token from the server."},
        {"7005", "HY000", "Unsupported TDS data type: {0}"},
        {"7008", "01S07", "Fractional seconds were truncated."},
        {"7010", "HY000", "Unsupported locale id: {0}"},
        {"7012", "22008", "Date/time value out of range for SQL Server: {0}"},
        {"7013", "22003", "Decimal value too large for SQL Server: {0}"},
        {"7014", "08001", "The SQL Server Browser could not find instance {1} on {0}. {2}"},
        {"7015", "HY000", "Unsupported SQL Server code page: {0}"},
        {"7018", "HY000", "The XA resource is already enlisted; use TMJOIN to join its transaction."},
        {"7020", "01000", "The requested cursor type can not update; a read-only cursor is used."},
        {"7021", "HY000", "Error describing the parameters of procedure {0}."},
        {"7022", "08001", "The authentication method needs no authenticator."},
        {"7024", "08001", "The server does not support encryption."},
        {"7025", "08001", "The server refused the requested encryption."},
        {"7026", "01000", "The server requires encryption; the driver connected again to send the login encrypted."},
        {"7027", "01004", "The value of column {0} was truncated."},
        {"7031", "08001", "The server does not support federated authentication."},
        {"7032", "08001", "The server acknowledged federated authentication that was not requested."},
        {"7033", "08001", "No access token was received for federated authentication."},
        {"7034", "08001", "Federated authentication failed: {0}"},
        {"7037", "08001", "The Kerberos authenticator could not be created."},
        {"7040", "01000", "With MultiSubnetFailover the instance name is not looked up; the port given is used."},
        {"7043", "08001", "The server acknowledged an unsupported column encryption version."},
        {"7044", "08001", "The server does not support column encryption."},
        {"7046", "HY004", "Unsupported data type in a table-valued parameter."},
        {"7075", "22001", "The value of column {0} is longer than its declared length {1}."},
        {"7076", "22018", "The value of column {0} can not be converted from {1} to {2}."},
        {"7077", "HY000", "Error describing parameter encryption: {0}"},
        {"7078", "HY000", "The server did not return the parameter encryption metadata."},
        {"7079", "HY000", "No SQL type is known for parameter {0}."},
        {"7080", "22018", "The bulk load value can not be converted."},
        {"7082", "HY000", "No authorization header was returned by {0}."},
        {"7083", "HY000", "Error reading key {0} from Azure Key Vault."},
        {"7087", "HY000", "The key returned by {0} has no modulus."},
        {"7088", "HY000", "Error reading the response of {0}."},
        {"7089", "HY000", "No column encryption key could be read from key store {0}."},
        {"7090", "HY000", "Always Encrypted value encryption or decryption failed: {0}"},
    };

    /**
     * Filled once by the static initializer and only read afterwards. Class initialization
     * finishes before any instance can call getMessage or getSqlState, so lookups always see the
     * complete table.
     */
    private static final Map<Integer, String[]> MESSAGES = new HashMap<Integer, String[]>();

    static {
        for (String[] m : TABLE) {
            // Integer.valueOf turns the id text into the map key. The whole row is stored as the
            // value, so the lookups read the state at index 1 and the text at index 2.
            MESSAGES.put(Integer.valueOf(m[0]), m);
        }
    }

    /**
     * The text of a message, its arguments put in place; withPrefix puts the
     * driver's prefix before it.
     */
    public String getMessage(int id, String[] args, boolean withPrefix)
    {
        // For example, id 6005 with args {"NAME"} finds the row "Column not found: {0}", and the
        // loop below turns it into "Column not found: NAME".
        String[] m = MESSAGES.get(Integer.valueOf(id));
        // An unknown id such as 9999 gives "Internal error: message 9999." instead of failing, so
        // building an exception never throws.
        String text = (m == null) ? "Internal error: message " + id + "." : m[2];
        // Only the placeholders {0} to {9} are replaced. A missing, short or null args array, or a
        // null element, fills the placeholder with an empty string, so none of these ten is left
        // in the text. For example, 7014 with args {"host", "inst"} gives "...could not find
        // instance inst on host. " and {2} becomes empty.
        for (int i = 0; i < 10; i++) {
            String arg = (args != null && i < args.length && args[i] != null) ? args[i] : "";
            // String.replace substitutes every occurrence, so a placeholder used twice in a
            // template gets the same argument both times.
            text = text.replace("{" + i + "}", arg);
        }
        // The prefix is added with no space after it, giving "[Macromedia][SQLServer JDBC
        // Driver]Column not found: NAME".
        return withPrefix ? PREFIX + text : text;
    }

    /**
     * The SQL state a message carries when the caller names none.
     */
    public String getSqlState(int id)
    {
        String[] m = MESSAGES.get(Integer.valueOf(id));
        // HY000 is also the state for unknown ids, which matches the "Internal error" text that
        // getMessage returns for them.
        return (m == null) ? "HY000" : m[1];
    }
}
