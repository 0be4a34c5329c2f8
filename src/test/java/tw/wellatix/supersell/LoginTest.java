/*
 * Drives MainActivity under Robolectric through each login path and checks the stored preferences,
 * the screen in the login container, the toolbar mode and the URLs the web views load. Messages
 * reach the pages' JS bridges the way the pages send them: Harness.post for the main page, and
 * reflection on the login page's AndroidListener object. Tests that call the backend start a
 * MockWebServer through Harness.backend and wait with Harness.waitFor, since Retrofit answers on
 * OkHttp's threads. Each test builds its own activity, and a server, when one exists, is shut down
 * after the test.
 */
package tw.wellatix.supersell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.webview.LoginFragment;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import tw.wellatix.supersell.ui.Constants;
import tw.wellatix.supersell.ui.LoginWebViewFragment;
import tw.wellatix.supersell.ui.Utils;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The host every main page URL in these tests starts with.
     */
    private static final String PORTAL = "https://seller.portal.example";
    /**
     * What a login page posts on success: result true with tokens A and R and user U.
     */
    private static final String TOKENS_MESSAGE = "{\"result\":true,\"accessToken\":\"A\",\"refreshToken\":\"R\",\"userId\":\"U\"}";

    private MockWebServer server;
    private MainActivity activity;

    @After
    public void stopBackend() throws Exception {
        // Only tests that talk to the backend create a server; in the rest it stays null.
        if (server != null) {
            server.shutdown();
        }
    }

    private MainActivity start() {
        // setup runs create, start and resume, so the startup refresh and the main page load have
        // already begun.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    private String pref(String key) {
        return Utils.getPreference(activity, key);
    }

    private boolean upShown() {
        // The up arrow is shown exactly when the DISPLAY_HOME_AS_UP bit is set in the action bar's
        // display options.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private void requestLogin() {
        Harness.post(activity, "{\"type\":\"request-login\"}");
    }

    private void click(int id) {
        // loginScreen idles the main looper first, so pending fragment transactions are committed
        // before the view is looked up.
        Harness.loginScreen(activity).getView().findViewById(id).performClick();
        Harness.idle();
    }

    private WebView loginWebView() {
        return ((LoginWebViewFragment) Harness.loginScreen(activity)).mWebView;
    }

    /** Posts a message to the login page's JS bridge, as the page does. */
    private void postToLoginPage(String json) throws Exception {
        // The bridge is found by the name the login page uses, and its method is invoked by
        // reflection with access forced, since its class is only known at run time.
        Object bridge = shadowOf(loginWebView()).getJavascriptInterface("AndroidListener");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, json);
        Harness.idle();
    }

    @Test
    public void requestLoginShowsTheChoiceScreenAndUpAndBackLeaveIt() {
        start();
        requestLogin();
        assertTrue(Harness.loginScreen(activity) instanceof LoginFragment);
        // The page buttons are hidden and the up arrow shown while the choice screen is up.
        assertEquals(View.GONE, activity.findViewById(R.id.img_message).getVisibility());
        assertTrue(upShown());

        // Up pops the choice screen and brings back the main toolbar mode.
        activity.onSupportNavigateUp();
        assertNull(Harness.loginScreen(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_message).getVisibility());
        assertFalse(upShown());

        requestLogin();
        // Back leaves it the same way.
        activity.onBackPressed();
        assertNull(Harness.loginScreen(activity));
        assertFalse(upShown());
    }

    @Test
    public void familyLoginStoresTheTokensAndLoadsTheTargetPage() throws Exception {
        server = Harness.backend("/user/my-extra-info", "{\"uiStyle\":\"advanced\"}");
        start();
        requestLogin();
        // The family login button stacks a login web view on the choice screen and loads the
        // family login page.
        click(R.id.wellatix);
        assertEquals(Constants.URL_FAMILY_LOGIN, Harness.lastUrl(loginWebView()));
        // Back from that page returns to the choice screen, one back stack entry per screen.
        activity.onBackPressed();
        assertTrue(Harness.loginScreen(activity) instanceof LoginFragment);
        click(R.id.wellatix);

        // a page off the portal's host is not heard
        loginWebView().loadUrl("https://elsewhere.example/login");
        postToLoginPage(TOKENS_MESSAGE);
        assertEquals("", pref(Constants.PREF_ACCESS_TOKEN));
        assertTrue(Harness.loginScreen(activity) instanceof LoginWebViewFragment);

        // Once the page is on the family login URL, the same message is heard.
        loginWebView().loadUrl(Constants.URL_FAMILY_LOGIN);
        postToLoginPage(TOKENS_MESSAGE);
        assertEquals("A", pref(Constants.PREF_ACCESS_TOKEN));
        assertEquals("R", pref(Constants.PREF_REFRESH_TOKEN));
        assertEquals("U", pref(Constants.PREF_USER_ID));
        // Every login screen is popped, and the main page loads the seller's middle page with both
        // new tokens in its query.
        assertNull(Harness.loginScreen(activity));
        assertEquals(PORTAL + "/famistore/middle?appOsType=android&appVersion=1.13.1&appAccessToken=A&appRefreshToken=R",
                Harness.lastUrl(Harness.mainWebView(activity)));

        // the user's type sets the mode
        Harness.waitFor(() -> !Harness.mainFragment(activity).viewModel.isSeller());
        // The type request is the first the server got, and it carries the new access token as a
        // Bearer header.
        RecordedRequest typeRequest = server.takeRequest();
        assertEquals("/user/my-extra-info", typeRequest.getPath());
        assertEquals("Bearer A", typeRequest.getHeader("Authorization"));
    }

    @Test
    public void logoutClearsTheTokensAndLoadsHome() throws Exception {
        // A backend with no paths answers every request with 500.
        server = Harness.backend();
        Harness.logIn("A", "R");
        start();
        // the refresh at start fails: the stored tokens stay
        Harness.waitFor(() -> server.getRequestCount() > 0);
        assertEquals("A", pref(Constants.PREF_ACCESS_TOKEN));

        Harness.post(activity, "{\"type\":\"logout\"}");
        assertEquals("", pref(Constants.PREF_ACCESS_TOKEN));
        assertEquals("", pref(Constants.PREF_REFRESH_TOKEN));
        // The main page's history is cleared, so back cannot reach a logged-in page.
        assertTrue(shadowOf(Harness.mainWebView(activity)).wasClearHistoryCalled());
        // The main page reloads home with no tokens in its query.
        assertEquals(PORTAL + "/m?appOsType=android&appVersion=1.13.1", Harness.lastUrl(Harness.mainWebView(activity)));
    }

    @Test
    public void loginPageCertificateErrorsCancelTheLoad() {
        start();
        requestLogin();
        click(R.id.wellatix);
        WebView page = loginWebView();
        WebViewClient client = shadowOf(page).getWebViewClient();
        List<String> answers = new ArrayList<>();
        // The SslError is null; the client answers through the recording handler.
        client.onReceivedSslError(page, Harness.sslHandler(answers), null);
        // Confirming the dialog still ends in a cancel, as the final assertion shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // a late error, once the login screens are gone
        activity.onBackPressed();
        activity.onBackPressed();
        assertNull(Harness.loginScreen(activity));
        // An error after both login screens are gone is cancelled too, giving two cancels in all.
        client.onReceivedSslError(page, Harness.sslHandler(answers), null);
        assertEquals(List.of("cancel", "cancel"), answers);
    }

    @Test
    public void lineAndGoogleResultsOpenTheirSocialLoginPages() {
        start();
        requestLogin();
        ShadowActivity shadow = shadowOf(activity);

        click(R.id.line);
        ShadowActivity.IntentForResult line = shadow.getNextStartedActivityForResult();
        // 123 matches RC_LINE in MainActivity.
        assertEquals(123, line.requestCode);
        assertEquals("com.linecorp.linesdk.auth.internal.LineAuthenticationActivity", line.intent.getComponent().getClassName());
        // A cancelled result keeps the choice screen.
        shadow.receiveResult(line.intent, Activity.RESULT_CANCELED, null);
        assertTrue(Harness.loginScreen(activity) instanceof LoginFragment);

        // An OK result, even with an empty intent, stacks the social login page with loginType
        // line.
        shadow.receiveResult(line.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Constants.HOST + "/login/social?nativeApp=true&loginType=line", Harness.lastUrl(loginWebView()));

        // Back returns to the choice screen so the Google button can be clicked.
        activity.onBackPressed();
        click(R.id.google);
        ShadowActivity.IntentForResult google = shadow.getNextStartedActivityForResult();
        // 321 matches RC_GOOGLE in MainActivity.
        assertEquals(321, google.requestCode);
        shadow.receiveResult(google.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Constants.HOST + "/login/social?nativeApp=true&loginType=google", Harness.lastUrl(loginWebView()));
    }

    @Test
    public void licenceLinksAndQaOpenTheBrowser() {
        start();
        requestLogin();
        // Views and URLs are paired by index: each click must start an ACTION_VIEW intent with the
        // URL at the same position.
        int[] views = {R.id.license_2, R.id.license_4, R.id.img_qa};
        String[] urls = {Constants.URL_PRIVACY_POLICY, Constants.URL_TERM_OF_USE, Constants.URL_QA};
        for (int i = 0; i < views.length; i++) {
            click(views[i]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(urls[i], intent.getDataString());
        }
    }

    @Test
    public void startLoggedInRefreshesTheTokensAndTheMode() throws Exception {
        // Both paths answer 200; the capitalised Advanced still maps to ADVANCED, because only
        // normal, in any case, gives NORMAL.
        server = Harness.backend("/auth/refreshToken", "{\"accessToken\":\"A2\",\"refreshToken\":\"R2\"}",
                "/user/my-extra-info", "{\"uiStyle\":\"Advanced\"}");
        Harness.logIn("A1", "R1");
        start();
        // Waiting on the mode covers both calls, since the type request is sent only after the
        // refresh has stored its tokens.
        Harness.waitFor(() -> !Harness.mainFragment(activity).viewModel.isSeller());
        assertEquals("A2", pref(Constants.PREF_ACCESS_TOKEN));
        assertEquals("R2", pref(Constants.PREF_REFRESH_TOKEN));
        RecordedRequest refresh = server.takeRequest();
        assertEquals("/auth/refreshToken", refresh.getPath());
        // The refresh body carries the old refresh token as its only field.
        assertEquals("{\"refreshToken\":\"R1\"}", refresh.getBody().readUtf8());
        // The second request, for the type, already uses the refreshed access token.
        assertEquals("Bearer A2", server.takeRequest().getHeader("Authorization"));
    }
}
