/*
 * Opens POST and GET HttpURLConnections with caller headers, reads UTF-8 response bodies into one
 * string, and parses a comma-separated authentication challenge into a BearerAuthInfo. Callers
 * open a connection, call getResponseCode, pass that code to getResponseStream, then hand the
 * stream to readStream.
 */
package macromedia.jdbc.sqlserver.ce.azure.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import macromedia.jdbc.sqlserver.ce.azure.json.BearerAuthInfo;

public class HttpHelper {

    /**
     * No instances; every member is static.
     */
    private HttpHelper() {
    }

    public static HttpURLConnection openPostConnection(String url, String body, Map<String, String> headers)
        throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Set before the caller headers, so a caller header named Accept-Charset replaces it.
        connection.setRequestProperty("Accept-Charset", "UTF-8");

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

        }

        // Method and doOutput must be set before getOutputStream, because once the connection is
        // open they can no longer change.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);

        // Opening the output stream sends the request, so a null body still goes out as a POST
        // with an empty body.
        DataOutputStream output = new DataOutputStream(connection.getOutputStream());
        if (body != null) {
            // writeBytes sends only the low eight bits of each char, one byte per character.
            output.writeBytes(body);
        }
        output.flush();
        output.close();

        return connection;
    }

    public static HttpURLConnection openGetConnection(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Accept-Charset", "UTF-8");

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

        }
        // Nothing is sent yet; the request goes out on the first getResponseCode or getInputStream
        // call.
        connection.setRequestMethod("GET");
        return connection;
    }

    /**
     * readLine drops line terminators, so lines are joined with no separator: a body of "a\nb"
     * comes back as "ab". A null stream makes the reader constructor throw NullPointerException.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(inputStream, Charset.forName("UTF-8")));
        String line;
        StringBuilder builder = new StringBuilder();

        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        return builder.toString();
    }

    public static InputStream getResponseStream(HttpURLConnection connection,
        int response) throws IOException {
        InputStream responseStream = null;
        // Codes 200 to 399 give the body stream; any other code, such as 401 or 500, gives null,
        // which callers test for.
        if (response >= 200 && response < 400) {
            responseStream = connection.getInputStream();
        }

        return responseStream;
    }

    /**
     * Splits on commas, then each piece on '='; pieces without '=' are skipped, and quotes are
     * stripped from the value. Only a key exactly "Bearer authorization" fills that field; every
     * other key, including one with a leading space, becomes the resource, so the last one wins.
     * Example: Bearer authorization="A", resource="R" gives authorization A and resource R. A
     * value that itself contains '=' keeps only the text before it.
     */
    public static BearerAuthInfo parseAuthHeader(String auth_header) {
        String[] headerValues = auth_header.split(",");
        BearerAuthInfo authentication = new BearerAuthInfo();

        for (String value : headerValues) {
            String[] parts = value.split("=");
            if (parts.length >= 2) {
                parts[1] = parts[1].replace("\"", "");
                if (parts[0].equals("Bearer authorization")) {
                    authentication.setBearerAuthorization(parts[1]);
                } else {
                    authentication.setResource(parts[1]);
                }
            }
        }

        return authentication;
    }
}
