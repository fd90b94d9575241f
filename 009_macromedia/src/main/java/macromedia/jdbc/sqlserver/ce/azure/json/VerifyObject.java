package macromedia.jdbc.sqlserver.ce.azure.json;

/**
 * Object class for the Key Vault verify response: the value tells whether the
 * signature is valid.
 *
 */
public class VerifyObject {

    private String value;

    public String getValue() {
        return value;
    }
}
