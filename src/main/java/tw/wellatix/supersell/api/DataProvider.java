/*
 * Builds and caches one Retrofit API proxy per backend host, each on its own OkHttp client.
 * Callers get a DataProvider, then ask for the auth, notification or type proxy. The first request
 * for each proxy creates it through createAPI and stores it in a static field, and later requests
 * reuse it.
 */
package tw.wellatix.supersell.api;

import com.google.gson.Gson;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import tw.wellatix.supersell.ui.Constants;

public class DataProvider {
    /**
     * Static, so each cached proxy is shared by every DataProvider instance rather than tied to
     * the one that created it.
     */
    public static API mTypeAPI;
    public static API mAuthAPI;
    public static API mNotificationAPI;

    public static DataProvider mInstance = null;

    public DataProvider() {
    }

    public static DataProvider getInstance() {
        return mInstance == null ? new DataProvider() : mInstance;
    }

    public API getAuthAPI() {
        if (mAuthAPI == null) {
            String baseUrl = Constants.AUTH_HOST;
            mAuthAPI = createAPI(baseUrl);
        }
        return mAuthAPI;
    }

    public API getNotificationAPI() {
        if (mNotificationAPI == null) {
            String baseUrl = Constants.NOTIFICATION_HOST;
            mNotificationAPI = createAPI(baseUrl);
        }
        return mNotificationAPI;
    }

    public API getTypeAPI() {
        if (mTypeAPI == null) {
            String baseUrl = Constants.TYPE_HOST;
            mTypeAPI = createAPI(baseUrl);
        }
        return mTypeAPI;
    }

    // Builds the Retrofit instance for the given base URL and creates the API proxy from it
    private API createAPI(String url) {
        Objects.requireNonNull(url, "baseUrl == null");
        HttpUrl baseUrl = HttpUrl.get(url);
        Objects.requireNonNull(baseUrl, "baseUrl == null");
        List<String> pathSegments = baseUrl.pathSegments();
        if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
            throw new IllegalArgumentException("baseUrl must end in /: " + baseUrl);
        }

        // Ten-second connect and read limits; a slower server makes the call end in the callback's
        // onFailure.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    Request.Builder requestBuilder = request.newBuilder().method(request.method(), request.body());
                    return chain.proceed(requestBuilder.build());
                })
                .build();
        return new Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addConverterFactory(GsonConverterFactory.create(new Gson())).build().create(API.class);
    }

}
