/*
 * Holds one posted message: the tests send a type such as request-login or logout, a result flag,
 * and after a login the access token, refresh token and user id. The text, blob and download
 * filename fields are read only through their getters.
 */
package tw.wellatix.supersell.api.response;

/**
 * A message that a page posts to the app's JS bridge.
 */
public class JSResult {

    private String type;
    private boolean result;
    private String accessToken;
    private String refreshToken;
    private String userId;
    private String text;
    private String blob;
    private String downloadFilename;

    public String getType() {
        return type;
    }

    public boolean getResult() {
        return result;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getText() {
        return text;
    }

    public String getBlob() {
        return blob;
    }

    public String getDownloadFilename() {
        return downloadFilename;
    }
}
