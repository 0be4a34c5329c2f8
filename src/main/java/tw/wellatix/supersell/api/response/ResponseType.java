/*
 * Bean holding one uiStyle string, read and written through a plain getter and setter.
 */
package tw.wellatix.supersell.api.response;

public class ResponseType {

    private String uiStyle;

    public String getUiStyle() {
        return uiStyle;
    }

    public void setUiStyle(String uiStyle) {
        this.uiStyle = uiStyle;
    }
}
