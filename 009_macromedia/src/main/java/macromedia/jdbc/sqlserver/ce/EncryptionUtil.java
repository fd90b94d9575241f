package macromedia.jdbc.sqlserver.ce;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsConnection;

/**
 * Always Encrypted value encryption (AEAD_AES_256_CBC_HMAC_SHA256) with the column's key.
 */
public final class EncryptionUtil {

    private EncryptionUtil() {
    }

    public static byte[] encrypt(byte[] plainText, CryptoMetadata metadata, TdsConnection connection)
            throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 14 (Always Encrypted, encrypted connections, instance lookup, sign-in modes)");
    }
}
