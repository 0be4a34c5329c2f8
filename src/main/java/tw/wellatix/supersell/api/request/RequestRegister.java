/*
 * Request body that carries one token, set through setToken.
 */
package tw.wellatix.supersell.api.request;

public class RequestRegister {

    private String token;

    public void setToken(String token) {
        this.token = token;
    }
}
