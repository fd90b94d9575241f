/*
 * Wraps a key byte array and returns it without copying. clearKeyBytes zeroes the array in place
 * and skips a null array.
 */
package macromedia.jdbc.sqlserver;

public class EncryptionKeyHolder {

    private byte[] keyBytes;

    public EncryptionKeyHolder(byte[] keyBytes) {
        this.keyBytes = keyBytes;
    }

    public byte[] getKeyBytes() {
        return keyBytes;
    }

    void clearKeyBytes() {
        int len = (keyBytes != null)? keyBytes.length : 0; 
        for(int i = 0; i < len; i++) {
            keyBytes[i] = 0;
        }
    }
}
