package macromedia.jdbc.sqlserver.ce.azure.json;

/**
 * Object class for the body of a Key Vault decrypt or verify request, and of the
 * decrypt response.
 *
 */
public class DecryptObject {

    private String alg;
    private String value;
    private String digest;

    public void setAlg(String alg) {
        this.alg = alg;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }
}
