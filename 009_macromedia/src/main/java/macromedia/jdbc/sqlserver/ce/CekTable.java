package macromedia.jdbc.sqlserver.ce;

/**
 * The column encryption key table of a result (COLMETADATA), sent back with a bulk load
 * of encrypted columns.
 */
public class CekTable {

    private final EncryptionKeyInfo[] entries;

    public CekTable(EncryptionKeyInfo[] entries) {
        this.entries = entries;
    }

    public int getSize() {
        return entries.length;
    }

    public EncryptionKeyInfo getEntry(int index) {
        return entries[index];
    }
}
