package macromedia.jdbc.sqlserver.ce;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the column encryption key (CEK) table, and each encrypted value of that
 * key: the database, key id and version, metadata version, the encrypted key and where
 * its master key is kept.
 */
public class EncryptionKeyInfo {

    private final List columnEncryptionKeyValues = new ArrayList();
    private int keyId;
    private int databaseId;
    private int keyVersion;
    private byte[] metadataVersion;
    private byte[] encryptedKey;
    private String keyPath;
    private String keyStoreName;
    private byte[] rootKey;

    /**
     * Creates the table entry with the given id.
     */
    public EncryptionKeyInfo(int keyId) {
        this.keyId = keyId;
    }

    /**
     * Adds an encrypted value of this key.
     */
    public void addKeyValue(byte[] encryptedKey, int databaseId, int keyId, int keyVersion, byte[] metadataVersion,
            String keyPath, String keyStoreName, String algorithmName) {
        EncryptionKeyInfo value = new EncryptionKeyInfo(keyId);
        value.encryptedKey = encryptedKey;
        value.databaseId = databaseId;
        value.keyVersion = keyVersion;
        value.metadataVersion = metadataVersion;
        value.keyPath = keyPath;
        value.keyStoreName = keyStoreName;
        columnEncryptionKeyValues.add(value);
    }

    public List getColumnEncryptionKeyValues() {
        return columnEncryptionKeyValues;
    }

    public int getKeyId() {
        return keyId;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    public byte[] getMetadataVersion() {
        return metadataVersion;
    }

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    public String getKeyPath() {
        return keyPath;
    }

    public String getKeyStoreName() {
        return keyStoreName;
    }

    /** The decrypted column encryption key (EncryptionKeyLoader). */
    public byte[] getRootKey() {
        return rootKey;
    }

    public void setRootKey(byte[] rootKey) {
        this.rootKey = rootKey;
    }
}
