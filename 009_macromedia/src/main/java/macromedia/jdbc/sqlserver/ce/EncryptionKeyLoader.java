/*
 * Gets a column's plaintext encryption key for EncryptionUtil: load walks the CEK entry's
 * encrypted values, takes the first Key Vault one that decrypts and sets the result on both the
 * value and the column metadata. Decryption parses the encrypted blob, checks its signature
 * against the Key Vault key and asks the vault to unwrap the ciphertext. Results go into one
 * static cache shared by every connection in the JVM.
 */
package macromedia.jdbc.sqlserver.ce;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;

import macromedia.jdbc.sqlserver.EncryptionKeyCache;
import macromedia.jdbc.sqlserver.EncryptionKeyHolder;
import macromedia.jdbc.sqlserver.SQLServerImplConnection;
import macromedia.jdbc.sqlserver.ce.azure.json.AccessTokenObject;
import macromedia.jdbc.sqlserver.ce.azure.json.BearerAuthInfo;
import macromedia.jdbc.sqlserver.ce.azure.json.DecryptData;
import macromedia.jdbc.sqlserver.ce.azure.util.KeyVaultClient;
import macromedia.jdbc.sqlserver.tds.TdsConnection;
import macromedia.jdbc.sqlserverbase.BaseConnectionProperties;

/**
 * Decrypts a column's encryption key with its master key from the key store (Azure Key
 * Vault) and sets it on the column's metadata.
 */
public final class EncryptionKeyLoader {

    private static final String AZURE_KEY_VAULT = "AZURE_KEY_VAULT";
    // decrypted keys are kept two hours
    private static final long KEY_TTL = 7200;
    /**
     * Keyed by key path and encrypted bytes, so columns sharing the same encrypted key decrypt it
     * only once.
     */
    private static final EncryptionKeyCache cache = new EncryptionKeyCache();

    private EncryptionKeyLoader() {
    }

    public static void load(CryptoMetadata metadata, TdsConnection connection) throws SQLException {
        SQLException failure = null;
        // Only the first value that decrypts is used; a failed one is remembered and the loop
        // moves on to the next value.
        for (Object o : metadata.getCekTableEntry().getColumnEncryptionKeyValues()) {
            EncryptionKeyInfo value = (EncryptionKeyInfo) o;
            // Case-insensitive: a value kept in any other key store is skipped.
            if (!AZURE_KEY_VAULT.equalsIgnoreCase(value.getKeyStoreName())) {
                continue;
            }
            // The path and the Base64 of the encrypted bytes together pick a cache entry, so one
            // key under two paths gets two entries.
            String cacheKey = value.getKeyPath() + ":" + Base64.encodeBase64String(value.getEncryptedKey());
            EncryptionKeyHolder holder = cache.getKey(cacheKey);
            try {
                if (holder == null) {
                    holder = new EncryptionKeyHolder(decrypt(value, connection));
                    cache.putKey(cacheKey, holder, KEY_TTL);
                }
                value.setRootKey(holder.getKeyBytes());
                metadata.setKeyInfo(value);
                // Returning here leaves any later values unread.
                return;
            } catch (SQLException e) {
                failure = e;
            }
        }
        // Reached only when no value succeeded; the last failure is rethrown.
        if (failure != null) {
            throw failure;
        }
        // The message names the first value's key store, with an empty argument when the entry has
        // no values.
        String[] args = {metadata.getCekTableEntry().getColumnEncryptionKeyValues().isEmpty() ? ""
            : ((EncryptionKeyInfo) metadata.getCekTableEntry().getColumnEncryptionKeyValues().get(0)).getKeyStoreName()};
        throw connection.connection.getExceptions().getException(7089, args);
    }

    /**
     * Unwraps an encrypted column encryption key (version 1, key path, RSA-OAEP ciphertext,
     * RSA SHA-256 signature) with the Key Vault key it names, after checking the signature.
     */
    private static byte[] decrypt(EncryptionKeyInfo value, TdsConnection connection) throws SQLException {
        String keyPath = value.getKeyPath();
        byte[] encrypted = value.getEncryptedKey();
        String[] args = {keyPath};
        try {
            // Both lengths are two-byte little-endian: bytes 0x10 and 0x01 give a path length of
            // 0x0110 = 272.
            int pathLength = (encrypted[1] & 0xFF) | (encrypted[2] & 0xFF) << 8;
            int cipherLength = (encrypted[3] & 0xFF) | (encrypted[4] & 0xFF) << 8;
            // End of the signed part: with a path length of 272 and a cipher length of 256 this is
            // 533. Bytes 277 to 533 are the ciphertext and 533 onward the signature.
            int signed = 5 + pathLength + cipherLength;
            // Also rejects a blob with no bytes left for a signature; a blob shorter than 5 bytes
            // fails on indexing and ends in the catch below.
            if (encrypted[0] != 1 || signed >= encrypted.length) {
                throw connection.connection.getExceptions().getException(7083, args);
            }
            DecryptData data = new DecryptData(
                MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(encrypted, signed)),
                Arrays.copyOfRange(encrypted, signed, encrypted.length),
                Arrays.copyOfRange(encrypted, 5 + pathLength, signed));
            BaseConnectionProperties props =
                ((SQLServerImplConnection) connection.connection.implConnection).connectProperties;
            BearerAuthInfo authInfo = KeyVaultClient.fetchAuthInfo(keyPath, keyPath, connection);
            AccessTokenObject token = KeyVaultClient.requestAccessToken(authInfo, props.get("keyStorePrincipalId"),
                props.get("keyStoreSecret"), keyPath, connection);
            byte[] modulus = Base64.decodeBase64(KeyVaultClient.fetchKeyModulus(keyPath, token, keyPath, connection));
            // A leading zero byte is not counted, so 257 bytes starting with 0 give 256.
            int modulusLength = modulus.length - (modulus[0] == 0 ? 1 : 0);
            // The ciphertext and the signature must each be exactly as long as the RSA modulus
            // before the vault is asked to verify.
            if (data.getCipherText().length != modulusLength || data.getSignature().length != modulusLength
                || !KeyVaultClient.verifySignature(data.getHash(), data.getSignature(), keyPath, token)) {
                throw connection.connection.getExceptions().getException(7083, args);
            }
            return KeyVaultClient.decryptKey(keyPath, data.getCipherText(), token);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            // Any I/O, crypto or runtime failure, including a malformed blob, becomes the same
            // error for the key path, with the cause kept.
            SQLException sqle = connection.connection.getExceptions().getException(7083, args);
            sqle.initCause(e);
            throw sqle;
        }
    }
}
