package tw.wellatix.supersell.fcm;

/**
 * One stored FCM token and whether the notification host has it registered.
 */
public class NotifyToken {

    private String token;
    private boolean register;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isRegister() {
        return register;
    }

    public void setRegister(boolean register) {
        this.register = register;
    }
}
