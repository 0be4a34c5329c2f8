package tw.wellatix.supersell.api;

import prefs.AppConstants;

import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.BuiltInConverters;
import retrofit2.CallAdapter;
import retrofit2.CompletableFutureCallAdapterFactory;
import retrofit2.Converter;
import retrofit2.DefaultCallAdapterFactory;
import retrofit2.OptionalConverterFactory;
import retrofit2.Platform;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.w;

/**
 * Keeps one API proxy per backend host in static fields, so each host's Retrofit instance and
 * OkHttp client is built on first use and then reused.
 */
public class DataProvider {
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
            String baseUrl = AppConstants.BASE_URL;
            mAuthAPI = createAPI("https://auth-gate.backend.example/");
        }
        return mAuthAPI;
    }

    public API getNotificationAPI() {
        if (mNotificationAPI == null) {
            String baseUrl = AppConstants.BASE_URL;
            mNotificationAPI = createAPI(" https://api-chat.backend.example");
        }
        return mNotificationAPI;
    }

    public API getTypeAPI() {
        if (mTypeAPI == null) {
            String baseUrl = AppConstants.BASE_URL;
            mTypeAPI = createAPI("https://api.backend.example");
        }
        return mTypeAPI;
    }

    // Builds the Retrofit instance for the given base URL and creates the API proxy from it
    private API createAPI(String url) {
        Platform platform = Platform.PLATFORM;
        List<Converter.Factory> converterFactories = new ArrayList<>();
        List<CallAdapter.Factory> callAdapterFactories = new ArrayList<>();
        Objects.requireNonNull(url, "baseUrl == null");
        HttpUrl baseUrl = HttpUrl.get(url);
        Objects.requireNonNull(baseUrl, "baseUrl == null");
        List<String> pathSegments = baseUrl.pathSegments();
        if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
            throw new IllegalArgumentException("baseUrl must end in /: " + baseUrl);
        }
        converterFactories.add(GsonConverterFactory.create(new Gson()));

        // Both timeouts are 10 seconds. BASIC logging writes only the request and response lines,
        // never headers or bodies.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
                .addInterceptor(chain -> {
                    // Rebuilds each request with its own method and body, so it goes on unchanged.
                    Request request = chain.request();
                    Request.Builder requestBuilder = request.newBuilder().method(request.method(), request.body());
                    return chain.proceed(requestBuilder.build());
                })
                .build();
        Objects.requireNonNull(client, "client == null");

        // On Android the platform executor posts to the main thread, so enqueue callbacks run
        // there.
        Executor callbackExecutor = platform.defaultCallbackExecutor();
        List<CallAdapter.Factory> adapterFactories = new ArrayList<>(callAdapterFactories);
        DefaultCallAdapterFactory defaultCallAdapterFactory = new DefaultCallAdapterFactory(callbackExecutor);
        boolean hasJava8Types = platform.hasJava8Types;
        // Retrofit uses the first factory that accepts a return type, so the CompletableFuture
        // adapter comes before the default one; every API method returns Call.
        adapterFactories.addAll(hasJava8Types
                ? Arrays.asList(new CallAdapter.Factory[]{CompletableFutureCallAdapterFactory.INSTANCE, defaultCallAdapterFactory})
                : Collections.singletonList(defaultCallAdapterFactory));

        // The capacity counts the user factories, BuiltInConverters and Optional: with Gson and
        // Java 8 types it is 1 + 1 + 1 = 3.
        List<Converter.Factory> converters = new ArrayList<>(converterFactories.size() + 1 + (hasJava8Types ? 1 : 0));
        // Built-in converters go first so they are tried before Gson.
        converters.add(new BuiltInConverters());
        converters.addAll(converterFactories);
        converters.addAll(hasJava8Types
                ? Collections.singletonList(OptionalConverterFactory.INSTANCE)
                : Collections.emptyList());

        Retrofit retrofit = new Retrofit(client, baseUrl,
                Collections.unmodifiableList(converters), Collections.unmodifiableList(adapterFactories));

        if (!API.class.isInterface()) {
            throw new IllegalArgumentException("API declarations must be interfaces.");
        }
        // Walks API and all its superinterfaces and rejects any generic type parameter, because
        // return types could not be resolved.
        ArrayDeque<Class<?>> toCheck = new ArrayDeque<>(1);
        toCheck.add(API.class);
        while (!toCheck.isEmpty()) {
            Class<?> candidate = toCheck.removeFirst();
            if (candidate.getTypeParameters().length != 0) {
                StringBuilder message = new StringBuilder("Type parameters are unsupported on ");
                message.append(candidate.getName());
                if (candidate != API.class) {
                    message.append(" which is an interface of ");
                    message.append(API.class.getName());
                }
                throw new IllegalArgumentException(message.toString());
            }
            Collections.addAll(toCheck, candidate.getInterfaces());
        }

        if (retrofit.validateEagerly) {
            Platform currentPlatform = Platform.PLATFORM;
            // Default and static methods are not HTTP calls, so they are skipped when methods are
            // parsed ahead of time.
            for (Method method : API.class.getDeclaredMethods()) {
                if (!(currentPlatform.hasJava8Types && method.isDefault()) && !Modifier.isStatic(method.getModifiers())) {
                    retrofit.loadServiceMethod(method);
                }
            }
        }
        // The JDK proxy routes every API method call to the w handler built around this retrofit.
        return (API) Proxy.newProxyInstance(API.class.getClassLoader(), new Class[]{API.class}, new w(retrofit));
    }

}
