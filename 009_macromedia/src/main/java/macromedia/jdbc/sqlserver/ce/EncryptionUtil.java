/*
 * Encrypts parameter values and decrypts column values for Always Encrypted. Both directions get
 * the column key through rootKey, which loads it on first use. Each direction derives its subkeys
 * from that key by HMAC over fixed labels, and uses the same tag function. The byte layout written
 * by encrypt is the one decrypt checks: version 1 at offset 0, tag at 1–32, IV at 33–48,
 * ciphertext from 49.
 */
package macromedia.jdbc.sqlserver.ce;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import macromedia.jdbc.sqlserver.tds.TdsConnection;

/**
 * Always Encrypted value encryption (AEAD_AES_256_CBC_HMAC_SHA256) with the column's key:
 * version byte 1, HMAC-SHA256 tag, IV, AES-256-CBC ciphertext. The encryption, MAC and IV
 * keys are derived from the column encryption key; a deterministic column takes its IV from
 * the plaintext, a randomized one a random IV.
 */
public final class EncryptionUtil {

    private static final String SUFFIX = " with encryption algorithm:AEAD_AES_256_CBC_HMAC_SHA256 and key length:256";
    /**
     * One generator shared by all threads and calls for the random IVs.
     */
    private static final SecureRandom random = new SecureRandom();

    private EncryptionUtil() {
    }

    public static byte[] encrypt(byte[] plainText, CryptoMetadata metadata, TdsConnection connection)
            throws SQLException {
        try {
            // May call the Key Vault the first time a column's key is needed.
            byte[] root = rootKey(metadata, connection);
            byte[] iv;
            if (metadata.getEncryptionType() == 1) {
                // The first 16 bytes of an HMAC over the plaintext, so equal plaintexts give equal
                // ciphertexts under type 1.
                iv = Arrays.copyOf(hmac(derive(root, "IV"), plainText), 16);
            } else {
                iv = new byte[16];
                random.nextBytes(iv);
            }
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derive(root, "encryption"), "AES"), new IvParameterSpec(iv));
            byte[] cipherText = aes.doFinal(plainText);
            // The tag covers the IV and ciphertext, not the plaintext, so decrypt can check it
            // before decrypting.
            byte[] tag = tag(derive(root, "MAC"), iv, cipherText);
            // A 5-byte plaintext pads to one 16-byte block, giving 1 + 32 + 16 + 16 = 65 bytes.
            byte[] result = new byte[1 + 32 + 16 + cipherText.length];
            result[0] = 1;
            System.arraycopy(tag, 0, result, 1, 32);
            System.arraycopy(iv, 0, result, 33, 16);
            System.arraycopy(cipherText, 0, result, 49, cipherText.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw failure(connection, e);
        }
    }

    /** The plaintext of a value read from an encrypted column; the tag must match. */
    public static byte[] decrypt(byte[] encrypted, CryptoMetadata metadata, TdsConnection connection)
            throws SQLException {
        try {
            byte[] root = rootKey(metadata, connection);
            // 65 bytes is the least a valid value can have: version, tag, IV and one AES block.
            if (encrypted.length < 1 + 32 + 16 + 16 || encrypted[0] != 1) {
                throw failure(connection, new GeneralSecurityException("not an AEAD_AES_256_CBC_HMAC_SHA256 value"));
            }
            byte[] iv = Arrays.copyOfRange(encrypted, 33, 49);
            byte[] cipherText = Arrays.copyOfRange(encrypted, 49, encrypted.length);
            // A value whose tag does not match is refused before any AES decryption.
            if (!MessageDigest.isEqual(tag(derive(root, "MAC"), iv, cipherText), Arrays.copyOfRange(encrypted, 1, 33))) {
                throw failure(connection, new GeneralSecurityException("the authentication tag does not match"));
            }
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derive(root, "encryption"), "AES"), new IvParameterSpec(iv));
            return aes.doFinal(cipherText);
        } catch (GeneralSecurityException e) {
            throw failure(connection, e);
        }
    }

    private static byte[] rootKey(CryptoMetadata metadata, TdsConnection connection) throws SQLException {
        // After load returns normally the key info is set, so the return below finds a key; if
        // load fails its exception propagates instead.
        if (metadata.getKeyInfo() == null || metadata.getKeyInfo().getRootKey() == null) {
            EncryptionKeyLoader.load(metadata, connection);
        }
        return metadata.getKeyInfo().getRootKey();
    }

    /** HMAC-SHA256 over version 1, the IV, the ciphertext and the version's length 1. */
    private static byte[] tag(byte[] macKey, byte[] iv, byte[] cipherText) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
        // The version byte before and the length byte after must match between encrypt and
        // decrypt, or every tag check fails.
        mac.update((byte) 1);
        mac.update(iv);
        mac.update(cipherText);
        mac.update((byte) 1);
        return mac.doFinal();
    }

    private static byte[] derive(byte[] root, String name) throws GeneralSecurityException {
        // Each label ("encryption", "MAC", "IV") gives a different 32-byte subkey, which is also
        // the length AES-256 needs.
        return hmac(root, ("Microsoft SQL Server cell " + name + " key" + SUFFIX).getBytes(StandardCharsets.UTF_16LE));
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /**
     * Wraps the cause under error 7090, using its message as the argument.
     */
    private static SQLException failure(TdsConnection connection, Exception e) {
        String[] args = {e.getMessage()};
        SQLException sqle = connection.connection.getExceptions().getException(7090, args);
        sqle.initCause(e);
        return sqle;
    }
}
