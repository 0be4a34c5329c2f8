/*
 * The token pair a refresh returns; MainActivity stores both after a successful refresh.
 */
package tw.wellatix.supersell.api.response;

public class ResponseToken {

    private String accessToken;
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
