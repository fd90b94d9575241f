package macromedia.jdbc.sqlserver;

/**
 * Gets an Azure Active Directory access token for a user name and password
 * (authentication method ActiveDirectoryPassword), sent to the server in LOGIN7.
 */
public class FedAuthTokenClient {

    private static String footprint = "$Revision$";

    /**
     * Requests a token from the security token service.
     *
     * @param stsUrl the token service URL the server named
     * @param spn the resource (server principal name)
     * @param userName the user name
     * @param password the password
     * @return the access token
     */
    public String getAccessToken(String stsUrl, String spn, String userName, char[] password) {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 14 (Always Encrypted, encrypted connections, instance lookup, sign-in modes)");
    }
}
