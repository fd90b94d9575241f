/*
 * Carries a hash, a signature and a cipher text together as one result, read back through getters.
 */
package macromedia.jdbc.sqlserver.ce.azure.json;

/**
 * Data class for returning the decrypted values in asymmetric encryption.
 *
 */
public class DecryptData {
    byte[] hash;
    byte[] signature;
    byte[] cipherText;

    /**
     * Keeps the caller's arrays themselves, not copies, so later writes to them show through the
     * getters.
     */
    public DecryptData(byte[] hash, byte[] signature, byte[] cipherText) {
        this.hash = hash;
        this.signature = signature;
        this.cipherText = cipherText;
    }

    public byte[] getHash() {
        return hash;
    }

    public byte[] getSignature() {
        return signature;
    }

    public byte[] getCipherText() {
        return cipherText;
    }
}
