/*
 * Request body for a refresh; tests see it sent as a single refreshToken field.
 */
package tw.wellatix.supersell.api.request;

public class RequestToken {

    private String refreshToken;

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
