/*
 * Holds the two values HttpHelper.parseAuthHeader takes from a WWW-Authenticate header: the
 * authority that KeyVaultClient.requestAccessToken extends with "/oauth2/token", and the resource
 * it sends in the token request.
 */
package macromedia.jdbc.sqlserver.ce.azure.json;

/**
 * Object class to store all the bearer authorization attributes.
 *
 */
public class BearerAuthInfo {

    private String bearerAuthorization;
    private String resource;

    public String getBearerAuthorization() {
        return bearerAuthorization;
    }

    public void setBearerAuthorization(String bearerAuthorization) {
        this.bearerAuthorization = bearerAuthorization;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}
