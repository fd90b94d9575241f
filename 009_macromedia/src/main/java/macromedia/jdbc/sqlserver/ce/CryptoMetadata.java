package macromedia.jdbc.sqlserver.ce;

import macromedia.jdbc.sqlserver.ResultColumn;

/**
 * Always Encrypted metadata of a column or parameter: its entry in the CEK table, the
 * cipher algorithm, the encryption type (deterministic or randomized), the
 * normalization rule version and the plaintext (base) column type.
 */
public class CryptoMetadata {

    private final EncryptionKeyInfo cekTableEntry;
    private final short ordinal;
    private final byte cipherAlgorithmId;
    private final byte encryptionType;
    private final byte normalizationRuleVersion;
    private ResultColumn baseColumn;
    private EncryptionKeyInfo keyInfo;
    private String parameterName;

    public CryptoMetadata(EncryptionKeyInfo cekTableEntry, short ordinal, byte cipherAlgorithmId,
            Object cipherAlgorithmName, byte encryptionType, byte normalizationRuleVersion) {
        this.cekTableEntry = cekTableEntry;
        this.ordinal = ordinal;
        this.cipherAlgorithmId = cipherAlgorithmId;
        this.encryptionType = encryptionType;
        this.normalizationRuleVersion = normalizationRuleVersion;
    }

    public EncryptionKeyInfo getCekTableEntry() {
        return cekTableEntry;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public int getCipherAlgorithmId() {
        return cipherAlgorithmId;
    }

    public int getEncryptionType() {
        return encryptionType;
    }

    public int getNormalizationRuleVersion() {
        return normalizationRuleVersion;
    }

    public ResultColumn getBaseColumn() {
        return baseColumn;
    }

    public void setBaseColumn(ResultColumn baseColumn) {
        this.baseColumn = baseColumn;
    }

    /** The decrypted key loaded for this column (EncryptionKeyLoader). */
    public EncryptionKeyInfo getKeyInfo() {
        return keyInfo;
    }

    public void setKeyInfo(EncryptionKeyInfo keyInfo) {
        this.keyInfo = keyInfo;
    }

    public String getColumnName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }
}
