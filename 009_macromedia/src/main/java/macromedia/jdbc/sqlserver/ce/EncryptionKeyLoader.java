package macromedia.jdbc.sqlserver.ce;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsConnection;

/**
 * Decrypts a column's encryption key with its master key from the key store (Azure Key
 * Vault) and sets it on the column's metadata.
 */
public final class EncryptionKeyLoader {

    private EncryptionKeyLoader() {
    }

    public static void load(CryptoMetadata metadata, TdsConnection connection) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 14 (Always Encrypted, encrypted connections, instance lookup, sign-in modes)");
    }
}
