/*
 * Talks to a key vault REST service over HTTP to unwrap column encryption keys, verify signatures
 * and read a key's public modulus. The usual path starts with fetchAuthInfo, which sends an
 * unauthenticated request and parses the 401 challenge into bearer info. requestAccessToken then
 * trades client credentials for a token at that authority, and decryptKey, verifySignature and
 * fetchKeyModulus send the token as a Bearer header. Every method is static and shares no state;
 * HttpHelper carries the HTTP exchanges and Gson maps the JSON bodies.
 */
package macromedia.jdbc.sqlserver.ce.azure.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.apache.commons.codec.binary.Base64;
import macromedia.jdbc.sqlserver.ce.azure.json.AccessTokenObject;
import macromedia.jdbc.sqlserver.ce.azure.json.BearerAuthInfo;
import macromedia.jdbc.sqlserver.ce.azure.json.DecryptObject;
import macromedia.jdbc.sqlserver.ce.azure.json.VerifyObject;
import macromedia.jdbc.sqlserver.tds.TdsConnection;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public class KeyVaultClient {
    public static final String AUTHORIZATION_HEADER = "authorization";
    public static final String BEARER_SCHEME = "Bearer";
    private static final String DECRYPT_ACTION = "decrypt";
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String VERIFY_ACTION = "verify";
    private static final String API_VERSION_PARAM = "api-version";


    private KeyVaultClient() {
    }

    /**
     * Joins the entries as key=value pairs separated by '&', encoding only the values, in the
     * map's iteration order, which a HashMap leaves unspecified. For example,
     * {grant_type=client_credentials} gives "grant_type=client_credentials", and an empty map
     * gives "". A null value appends "key=null", since encodeValue returns null and string
     * concatenation prints it.
     */
    public static String buildQueryString(Map<String, String> paramMap) {
        StringBuilder queryString = new StringBuilder();
        boolean firstParam = true;

        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            // The flag skips the separator before the first pair.
            if (firstParam) {
                firstParam = false;
            } else {
                queryString.append('&');

            }

            queryString.append(entry.getKey() + '=' + encodeValue(entry.getValue()));
        }

        return queryString.toString();
    }

    // Form-encodes a parameter value so that reserved characters in it cannot alter the query string.
    private static String encodeValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Sends the wrapped key as unpadded base64url with algorithm RSA-OAEP to keyUrl/decrypt, then
     * base64-decodes the response value into the raw key bytes.
     */
    public static byte[] decryptKey(String keyUrl, byte[] encryptedKeyData,
        AccessTokenObject accessToken) throws IOException {
        String encryptedKeyValue = Base64.encodeBase64URLSafeString(encryptedKeyData);
        DecryptObject decryptRequest = new DecryptObject();
        DecryptObject decryptResponse;
        decryptRequest.setAlg("RSA-OAEP");
        decryptRequest.setValue(encryptedKeyValue);
        Map headers = new HashMap();
        headers.put("authorization", "Bearer "
            + accessToken.getAccessToken());
        headers.put("Content-Type", "application/json");
        Gson gson = new Gson();
        String requestBody = gson.toJson(decryptRequest);
        String url = buildApiUrl(keyUrl, DECRYPT_ACTION);
        HttpURLConnection connection = HttpHelper.openPostConnection(url, requestBody, headers);
        int responseCode = connection.getResponseCode();
        InputStream responseStream = HttpHelper.getResponseStream(connection, responseCode);
        // A null stream is treated as a failed call and reported with its HTTP status.
        if (responseStream == null) {
            throw new IOException("Key vault decrypt request failed with status " + responseCode);
        }
        String decryptBody = HttpHelper.readStream(responseStream);
        decryptResponse = gson.fromJson(decryptBody, DecryptObject.class);

        // decodeBase64 accepts both the standard and the URL-safe alphabet, so the base64url value
        // returned by the service decodes directly.
        return Base64.decodeBase64(decryptResponse.getValue().getBytes());

    }

    /**
     * Sends rootSig as the signature value and sig as the digest, both unpadded base64url, with
     * algorithm RS256, reusing the DecryptObject shape as the request body.
     */
    public static boolean verifySignature(byte[] sig, byte[] rootSig, String requestUri,
        AccessTokenObject accessToken) throws IOException {
        String encodedHashData = Base64.encodeBase64URLSafeString(sig);
        String signature = Base64.encodeBase64URLSafeString(rootSig);
        DecryptObject verifyRequest = new DecryptObject();
        verifyRequest.setAlg("RS256");
        verifyRequest.setValue(signature);
        verifyRequest.setDigest(encodedHashData);
        Map headers = new HashMap();
        headers.put("authorization", "Bearer "
            + accessToken.getAccessToken());
        headers.put("Content-Type", "application/json");
        Gson gson = new Gson();
        String verifyBody = gson.toJson(verifyRequest);
        String url = buildApiUrl(requestUri, VERIFY_ACTION);
        HttpURLConnection connection = HttpHelper.openPostConnection(url, verifyBody, headers);
        int responseCode = connection.getResponseCode();
        InputStream responseStream = HttpHelper.getResponseStream(connection, responseCode);
        if (responseStream == null) {
            throw new IOException("Key vault verify request failed with status " + responseCode);
        }
        String responseBody = HttpHelper.readStream(responseStream);
        VerifyObject verifyResponse = gson.fromJson(responseBody, VerifyObject.class);

        // parseBoolean yields true only for "true" in any letter case, so a missing or unexpected
        // value counts as a failed verification.
        return Boolean.parseBoolean(verifyResponse.getValue());
    }

    /**
     * Appends the action path segment and a fixed api-version query; for example, ("K", "decrypt")
     * gives "K/decrypt?api-version=7.0". keyUrl is expected to carry no trailing slash.
     */
    public static String buildApiUrl(String keyUrl, String action) {
        return keyUrl + '/' + action + '?' + "api-version" + '=' + "7.0";
    }

    /**
     * Runs an OAuth2 client-credentials grant: the form-encoded body goes to the authority from
     * the challenge plus "/oauth2/token", with no extra headers. keyUrl is used only as the
     * argument of the error message.
     */
    public static AccessTokenObject requestAccessToken(BearerAuthInfo bearerInfo, String clientId,
        String clientSecret, String keyUrl, TdsConnection netcon) throws IOException, SQLException {
        Gson gsonRequest = new Gson();
        InputStream responseStream = null;

        Map tokenRequest = new HashMap();
        tokenRequest.put("client_id", clientId);
        tokenRequest.put("client_secret", clientSecret);
        tokenRequest.put("resource", bearerInfo.getResource());
        tokenRequest.put("grant_type", "client_credentials");

        String requestBody = buildQueryString(tokenRequest);

        String url = bearerInfo.getBearerAuthorization() + "/oauth2/token";

        HttpURLConnection connection = HttpHelper.openPostConnection(url, requestBody, null);
        int responseCode = connection.getResponseCode();
        responseStream = HttpHelper.getResponseStream(connection, responseCode);

        if (responseStream == null) {
            String[] msgArg = {keyUrl};
            // A failed token request becomes a driver SQLException rather than an IOException.
            throw netcon.connection.getExceptions().getException(7083, msgArg);
        }
        String accessTokenResponse = HttpHelper.readStream(responseStream);
        AccessTokenObject accessToken = gsonRequest.fromJson(accessTokenResponse,
            AccessTokenObject.class);

        return accessToken;
    }

    /**
     * Reads the key with a GET and returns its "n" member, the RSA modulus as the service encodes
     * it, without decoding it. url is used only in error messages.
     */
    public static String fetchKeyModulus(String key, AccessTokenObject accessToken, String url,
        TdsConnection netcon) throws IOException, SQLException {
        InputStream responseStream = null;
        String publicKeyBody;
        JsonParser parser;
        Map keyRequest = new HashMap();
        keyRequest.put("authorization", "Bearer "
            + accessToken.getAccessToken());
        keyRequest.put("Content-Type", "application/json");
        // Builds the same version query as buildApiUrl, but with no action segment.
        String keyVaultUrl = key + '?' + "api-version" + '=' + "7.0";
        HttpURLConnection connection = HttpHelper.openGetConnection(keyVaultUrl, keyRequest);
        int responseCode = connection.getResponseCode();
        responseStream = HttpHelper.getResponseStream(connection, responseCode);
        if (responseStream == null) {
            String[] msgArg = {url};
            throw netcon.connection.getExceptions().getException(7088, msgArg);
        }
        publicKeyBody = HttpHelper.readStream(responseStream);
        parser = new JsonParser();
        JsonObject keyVaultResponse = parser.parse(publicKeyBody).getAsJsonObject();
        JsonObject key_properties = keyVaultResponse.getAsJsonObject("key");
        String keyModulus = null;

        // A missing "key" object and a missing or null "n" both raise the same driver error.
        if (key_properties != null && !(key_properties.isJsonNull())) {
            JsonElement nPropertyElement = key_properties.get("n");
            if (nPropertyElement != null && !(nPropertyElement.isJsonNull())) {
                keyModulus = nPropertyElement.getAsString();
            } else {
                String[] msgArg = {url};
                throw netcon.connection.getExceptions().getException(7087, msgArg);
            }
        } else {
            String[] msgArg = {url};
            throw netcon.connection.getExceptions().getException(7087, msgArg);
        }

        return keyModulus;

    }

    /**
     * Probes keyUrl with a bodiless, unauthenticated POST. Only a 401 reply is accepted, and its
     * WWW-Authenticate header is parsed into the authority and resource; any other status raises a
     * driver error naming url.
     */
    public static BearerAuthInfo fetchAuthInfo(String keyUrl, String url,
        TdsConnection netcon) throws IOException, SQLException {
        String auth_header = null;
        HttpURLConnection connection = HttpHelper.openPostConnection(keyUrl, null, null);

        int responseCode = connection.getResponseCode();
        // The header is read for every reply but parsed only on a 401.
        auth_header = connection.getHeaderField("WWW-Authenticate");
        if (responseCode == 401) {
            return HttpHelper.parseAuthHeader(auth_header);
        }
        String[] msgArg = {url};
        throw netcon.connection.getExceptions().getException(7082, msgArg);
    }


}
