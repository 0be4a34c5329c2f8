/*
 * Holds the app's shared, mutable static configuration: the web host and relative page paths,
 * paired _N and _A variants of the same screens, fixed item IDs, and the preference file and key
 * names. LoginWebViewFragment checks page origins against HOST and stores login tokens under the
 * PREF_ keys.
 */
package tw.wellatix.supersell.ui;

public class Constants {
    /**
     * Stays false until something assigns it.
     */
    public static boolean isDebug;

    /**
     * LoginWebViewFragment.isHostOrigin accepts bridge messages only from pages whose scheme, host
     * and port match this value.
     */
    public static String HOST = "https://famistore.famiport.com.tw";
    // Backend hosts that DataProvider reads when it first builds each API
    public static String AUTH_HOST = "https://auth-gate.backend.example/";
    public static String NOTIFICATION_HOST = " https://api-chat.backend.example";
    public static String TYPE_HOST = "https://api.backend.example";
    /**
     * Each path here starts with "/" and holds no scheme or host.
     */
    public static String URL_HOME_NOT_LOGIN_YET = "/m";
    public static String URL_HOME_LOGIN_ALREADY_N = "/famistore/middle";
    public static String URL_HOME_LOGIN_ALREADY_A = "/m/middle";
    public static String URL_STORE_N = "/famistore/middle/mall-mgmt";
    public static String URL_PRODUCT_N = "/famistore/middle/merchandise-mgmt";
    public static String URL_PRODUCT_A = "/middle/mall-and-merchandise-mgmt/merchandise-mgmt";
    public static String URL_ORDER_N = "/famistore/middle/order-query/seller";
    public static String URL_ORDER_A = "/middle/order-mgmt/common-order";
    public static String URL_FINANCE_N = "/famistore/middle/accounting-query";
    public static String URL_FINANCE_A = "/middle/accounting-mgmt/seller-accounting";
    public static String URL_MINE_N = "/m/app/famistore/mine";
    public static String URL_MINE_A = "/m/app/mine";
    /**
     * Both fast-order paths end in an empty textFilter parameter, so the filter text goes straight
     * after them.
     */
    public static String URL_FAST_ORDER_N = "/famistore/middle/order-query/seller?textFilter=";
    public static String URL_FAST_ORDER_A = "/middle/order-mgmt/common-order?textFilter=";
    public static String URL_REPORT = "/middle/report";
    public static String URL_NOTIFY = "/m/middle/information-center?primaryNotificationType=announcement&secondaryNotificationType=all&pageSize=10&pageNumber=1";
    public static String URL_CHAT = "/m/app/chat";
    public static String URL_CART = "/shopping-cart";

    /**
     * Built once from HOST when the class initializes, so reassigning HOST later changes neither
     * this nor the two URLs below.
     */
    public static String URL_FAMILY_LOGIN = HOST + "/login/social?nativeApp=true&loginType=family";

    //    共用功能，包含隱私權政策，服務條款 Privacy policy and terms of use
    public static String URL_PRIVACY_POLICY = HOST + "/privacy-policy";
    public static String URL_TERM_OF_USE = HOST + "/terms-of-use";
    public static String URL_QA = "http://line.me/ti/p/@famistore";

    public static int BOTTOM_VIEW_STORE_ID = 1;

    /**
     * Negative, so none of these can equal BOTTOM_VIEW_STORE_ID or any other non-negative ID.
     */
    public static int FAST_ORDER_ID = -996;
    public static int LINK_ID = -997;
    public static int REPORT_ID = -998;

    public static String PREF_NAME = "pref_supersell";
    /**
     * LoginWebViewFragment writes the access token, refresh token and user ID keys after a
     * successful login message.
     */
    public static String PREF_ACCESS_TOKEN = "pref_access_token";
    public static String PREF_REFRESH_TOKEN = "pref_refresh_token";
    public static String PREF_NOTIFICATION_TOKEN_LIST = "pref_notification_token_list";
    public static String PREF_USER_ID = "pref_user_id";
}
