package tw.wellatix.supersell;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.webview.MainWebFragment;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import tw.wellatix.supersell.api.DataProvider;
import tw.wellatix.supersell.ui.Constants;
import tw.wellatix.supersell.ui.Utils;

/** Helpers the tests share: a backend on this machine, the main page, and waiting for callbacks. */
public final class Harness {

    private Harness() {
    }

    /**
     * Points all three backend hosts at a MockWebServer on this machine, which answers each given
     * path with 200 and its JSON body, and any other with 500.
     */
    public static MockWebServer backend(String... pathsAndBodies) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                for (int i = 0; i < pathsAndBodies.length; i += 2) {
                    if (pathsAndBodies[i].equals(request.getPath())) {
                        // Off Android, Retrofit calls back on OkHttp's threads, not one after another
                        // on the main thread: a later unregister keeps its callback apart from the
                        // register's.
                        long delay = request.getMethod().equals("DELETE") ? 300 : 0;
                        return new MockResponse().setBody(pathsAndBodies[i + 1]).setBodyDelay(delay, TimeUnit.MILLISECONDS);
                    }
                }
                return new MockResponse().setResponseCode(500);
            }
        });
        server.start();
        Constants.AUTH_HOST = Constants.NOTIFICATION_HOST = Constants.TYPE_HOST = server.url("/").toString();
        DataProvider.mAuthAPI = DataProvider.mNotificationAPI = DataProvider.mTypeAPI = null;
        return server;
    }

    public static void logIn(String accessToken, String refreshToken) {
        Utils.updatePreference(RuntimeEnvironment.getApplication(), Constants.PREF_ACCESS_TOKEN, accessToken);
        Utils.updatePreference(RuntimeEnvironment.getApplication(), Constants.PREF_REFRESH_TOKEN, refreshToken);
    }

    public static MainWebFragment mainFragment(MainActivity activity) {
        return (MainWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_main);
    }

    public static Fragment loginScreen(MainActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static WebView mainWebView(MainActivity activity) {
        return mainFragment(activity).webView;
    }

    public static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Posts a message to the main page's JS bridge from a thread of its own, as the page does. */
    public static void post(MainActivity activity, String json) {
        MainWebFragment.JsBridge bridge = new MainWebFragment.JsBridge(mainFragment(activity));
        CompletableFuture.runAsync(() -> bridge.postMessage(json)).join();
        idle();
    }

    /** A certificate error's handler that notes each answer it gets. */
    public static SslErrorHandler sslHandler(List<String> answers) {
        return new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: Retrofit calls back on OkHttp's thread. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
        idle();
    }
}
