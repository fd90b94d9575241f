package macromedia.jdbc.sqlserver.ce.azure.json;

import com.google.gson.annotations.SerializedName;

/**
 * Object class for the access token the Azure AD token endpoint returns.
 *
 */
public class AccessTokenObject {

    @SerializedName("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
