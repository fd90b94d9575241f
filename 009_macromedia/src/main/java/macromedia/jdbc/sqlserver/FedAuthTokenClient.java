package macromedia.jdbc.sqlserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;

import macromedia.jdbc.sqlserver.ce.azure.json.AccessTokenObject;
import macromedia.jdbc.sqlserver.ce.azure.util.HttpHelper;
import macromedia.jdbc.sqlserver.ce.azure.util.KeyVaultClient;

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
        // OAuth2 resource owner password grant at the authority's token endpoint
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("grant_type", "password");
        form.put("resource", spn);
        form.put("username", userName);
        form.put("password", password == null ? "" : new String(password));
        try {
            HttpURLConnection connection = HttpHelper.openPostConnection(stsUrl + "/oauth2/token",
                KeyVaultClient.buildQueryString(form), null);
            int responseCode = connection.getResponseCode();
            InputStream responseStream = HttpHelper.getResponseStream(connection, responseCode);
            if (responseStream == null) {
                InputStream error = connection.getErrorStream();
                throw new IllegalStateException(error == null ? "HTTP " + responseCode : HttpHelper.readStream(error));
            }
            AccessTokenObject token = new Gson().fromJson(HttpHelper.readStream(responseStream), AccessTokenObject.class);
            return token == null ? null : token.getAccessToken();
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
