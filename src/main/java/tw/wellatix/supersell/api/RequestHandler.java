/*
 * Wraps each backend call: it picks the cached proxy from DataProvider, reads the stored token
 * from preferences, builds the request body and enqueues the call. Every method therefore returns
 * at once, and the result arrives later through the caller's Retrofit callback.
 */
package tw.wellatix.supersell.api;

import android.content.Context;
import android.util.Log;

import retrofit2.Callback;

import tw.wellatix.supersell.api.request.RequestRegister;
import tw.wellatix.supersell.api.request.RequestToken;
import tw.wellatix.supersell.api.response.ResponseToken;
import tw.wellatix.supersell.api.response.ResponseType;
import tw.wellatix.supersell.ui.Constants;
import tw.wellatix.supersell.ui.Utils;

public class RequestHandler {
    private static final String TAG = RequestHandler.class.getSimpleName();

    public static void getRefreshToken(Context context, Callback<ResponseToken> callback) {
        API api = DataProvider.getInstance().getAuthAPI();

        RequestToken data = new RequestToken();
        // The refresh request carries the stored refresh token in its body and sends no
        // Authorization header.
        data.setRefreshToken(Utils.getPreference(context, Constants.PREF_REFRESH_TOKEN));

        api.getRefreshToken(data).enqueue(callback);
    }

    public static void getType(Context context, Callback<ResponseType> callback) {
        API api = DataProvider.getInstance().getTypeAPI();
        // The Authorization header is the stored access token after a "Bearer " prefix; it is read
        // on each call, so a token saved by a refresh is used by the next request.
        String accessToken = "Bearer " + Utils.getPreference(context, Constants.PREF_ACCESS_TOKEN);
        api.getType(accessToken).enqueue(callback);
    }

    public static void registerNotification(Context context, String dev_token, Callback<Void> callback) {
        Log.d(TAG, "API registerNotification");
        API api = DataProvider.getInstance().getNotificationAPI();
        String accessToken = "Bearer " + Utils.getPreference(context, Constants.PREF_ACCESS_TOKEN);
        RequestRegister data = new RequestRegister();
        data.setToken(dev_token);

        api.registerNotification(accessToken, data).enqueue(callback);
    }

    public static void unregisterNotification(Context context, String dev_token, Callback<Void> callback) {
        Log.d(TAG, "API unregisterNotification");
        API api = DataProvider.getInstance().getNotificationAPI();
        String accessToken = "Bearer " + Utils.getPreference(context, Constants.PREF_ACCESS_TOKEN);
        RequestRegister data = new RequestRegister();
        // Unregister sends the same body shape as register; only the HTTP method differs.
        data.setToken(dev_token);

        api.unregisterNotification(accessToken, data).enqueue(callback);
    }
}
