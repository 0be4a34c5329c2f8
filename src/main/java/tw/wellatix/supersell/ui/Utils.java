/*
 * Static helpers for the UI. They build portal URLs from a navigation id, the stored tokens and
 * the seller flag, map ids to toolbar titles, read and write the private string preferences, and
 * provide small view helpers for the toolbar logo, a custom toast and dp-to-pixel conversion. URL
 * builders and preference readers return empty strings for a null context. Login state is judged
 * only by both tokens being non-empty.
 */
package tw.wellatix.supersell.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import tw.wellatix.supersell.R;
import tw.wellatix.supersell.model.BottomTab;

public class Utils {

    /**
     * Finds the toolbar's logo view by content description. When the toolbar has no description, a
     * temporary one is set for the search and cleared afterwards, leaving the toolbar as it was.
     * The first match is returned, or null when nothing matches.
     */
    public static View getLogoView(Toolbar toolbar){
        boolean hasLogoDescription = !TextUtils.isEmpty(toolbar.getLogoDescription());
        String contentDescription = String.valueOf(hasLogoDescription ? toolbar.getLogoDescription()
                : "logoContentDescription");
        toolbar.setLogoDescription(contentDescription);
        ArrayList<View> potentialViews = new ArrayList<View>();
        toolbar.findViewsWithText(potentialViews,contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View logoIcon = null;
        if(potentialViews.size() > 0){
            logoIcon = potentialViews.get(0);
        }
        if(!hasLogoDescription){
            toolbar.setLogoDescription(null);
        }
        return logoIcon;
    }

    /**
     * Unknown ids append no path, giving the host followed directly by the query. Only a home
     * request without both tokens omits the token parameters. Every other id appends them even
     * when they are empty; for example, STORE with nothing stored ends in
     * &appAccessToken=&appRefreshToken=.
     */
    public static String buildNavigationUrl(Context context, int navigationId, boolean isNormal) {
        if (context == null) {
            return "";
        }

        boolean isLogin = true;

        StringBuilder url = new StringBuilder();
        url.append(Constants.HOST);

        String accessToken = Utils.getPreference(context, Constants.PREF_ACCESS_TOKEN);
        String refreshToken = Utils.getPreference(context, Constants.PREF_REFRESH_TOKEN);

        if (navigationId == BottomTab.HOME.actionId) {
            if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) {
                isLogin = false;
                url.append(Constants.URL_HOME_NOT_LOGIN_YET);
            } else {
                url.append(isNormal ? Constants.URL_HOME_LOGIN_ALREADY_N : Constants.URL_HOME_LOGIN_ALREADY_A);
            }
        } else if (navigationId == BottomTab.STORE.actionId) {
            url.append(Constants.URL_STORE_N);
        } else if (navigationId == BottomTab.PRODUCT.actionId) {
            url.append(isNormal ? Constants.URL_PRODUCT_N : Constants.URL_PRODUCT_A);
        } else if (navigationId == BottomTab.ORDER.actionId) {
            url.append(isNormal ? Constants.URL_ORDER_N : Constants.URL_ORDER_A);
        } else if (navigationId == BottomTab.FINANCE.actionId) {
            url.append(isNormal ? Constants.URL_FINANCE_N : Constants.URL_FINANCE_A);
        } else if (navigationId == R.id.img_mine) {
            url.append(isNormal ? Constants.URL_MINE_N :  Constants.URL_MINE_A);
        } else if (navigationId == R.id.img_message) {
            url.append(Constants.URL_CHAT);
        } else if (navigationId == Constants.REPORT_ID) {
            url.append(Constants.URL_REPORT);
        } else if (navigationId == R.id.img_cart) {
            url.append(Constants.URL_CART);
        }

        url.append("?appOsType=android");
        url.append("&appVersion=").append("1.11.1");
        if (isLogin) {
            url.append("&appAccessToken=").append(accessToken).append("&appRefreshToken=").append(refreshToken);
        }

        return url.toString();
    }

    /**
     * Home, report and unknown ids all give an empty title. Fast orders share the order title, and
     * LINK_ID shares the message title.
     */
    public static String getTitle(Context context, int navigationId) {
        String title = "";
        if (navigationId == BottomTab.HOME.actionId || navigationId == Constants.REPORT_ID) {
            title = "";
        } else if (navigationId == BottomTab.PRODUCT.actionId) {
            title = context.getString(R.string.toolbar_title_product);
        } else if (navigationId == BottomTab.ORDER.actionId || navigationId == Constants.FAST_ORDER_ID) {
            title = context.getString(R.string.toolbar_title_order);
        } else if (navigationId == BottomTab.FINANCE.actionId) {
            title = context.getString(R.string.toolbar_title_finance);
        } else if (navigationId == R.id.img_message || navigationId == Constants.LINK_ID) {
            title = context.getString(R.string.toolbar_title_msg);
        } else if (navigationId == R.id.img_cart) {
            title = context.getString(R.string.toolbar_title_cart);
        } else if (navigationId == R.id.img_mine) {
            title = context.getString(R.string.toolbar_title_mine);
        } else if (navigationId == BottomTab.STORE.actionId) {
            title = context.getString(R.string.toolbar_title_store);
        }
        return title;
    }

    /**
     * A null context reads "" from getPreference and so counts as logged out.
     */
    public static boolean isLogin(Context context) {
        String accessToken = Utils.getPreference(context, Constants.PREF_ACCESS_TOKEN);
        String refreshToken = Utils.getPreference(context, Constants.PREF_REFRESH_TOKEN);

        return !(TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken));
    }

    /**
     * apply changes the in-memory store at once and writes to disk in the background, so a
     * getPreference call right afterwards already sees the new value.
     */
    public static void updatePreference(Context context, String pref, String value) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(pref, value);
        editor.apply();
    }

    public static String getPreference(Context context, String pref) {
        if (context == null) {
            return "";
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(pref, "");
    }

    /**
     * Unlike buildNavigationUrl, no '?' is added here: the parameters start with '&' right after
     * the order id, and the token parameters are always appended, even when empty.
     */
    public static String buildOrderUrl(Context context, String orderId, boolean isNormal) {
        if (context == null) {
            return "";
        }

        StringBuilder url = new StringBuilder();
        url.append(Constants.HOST);

        String accessToken = Utils.getPreference(context, Constants.PREF_ACCESS_TOKEN);
        String refreshToken = Utils.getPreference(context, Constants.PREF_REFRESH_TOKEN);
        url.append(isNormal ? Constants.URL_FAST_ORDER_N : Constants.URL_FAST_ORDER_A);
        url.append(orderId);
        url.append("&appOsType=android");
        url.append("&appAccessToken=").append(accessToken).append("&appRefreshToken=").append(refreshToken);

        return url.toString();
    }

    /**
     * Shows a custom-layout toast naming the normal or advanced type, stretched across the bottom
     * and raised 80 dp, which is 240 px on a 480 dpi screen.
     */
    public static void showTypeToast(Context context, boolean isNormal) {
        View layout = View.inflate(context, R.layout.view_toast, null);
        TextView toastMessage = layout.findViewById(R.id.txt_toast);
        toastMessage.setText(context.getString(R.string.txt_toast_type, isNormal ? context.getString(R.string.txt_tab_type_normal) : context.getString(R.string.txt_tab_type_advanced)));
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.BOTTOM,0, Utils.convertDpToPixel(context, 80));
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Scales by densityDpi/160 and truncates the result. For example, 80 dp at 480 dpi gives 80 *
     * 3 = 240 px, while 1 dp at 120 dpi gives 0.75, truncated to 0.
     */
    public static int convertDpToPixel(Context context, float dp){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int)(dp * (metrics.densityDpi / 160f));
    }
}
