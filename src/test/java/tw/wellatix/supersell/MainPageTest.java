/*
 * Robolectric tests that drive the main page of MainActivity from the outside. In start() each
 * test builds a fresh, fully set-up MainActivity and takes its main WebView and the WebViewClient
 * installed on it. The tests then feed page events straight into the WebView's listeners: JSON
 * messages, download starts, file choosers, history updates, link loads and SSL errors. They check
 * the system side effects through Robolectric shadows. Dialog buttons go through clickButton,
 * which idles the looper so that posted work has run before the asserts. Calls to checkActivities
 * switch whether startActivity finds a receiver, so their order inside a test matters.
 */
package tw.wellatix.supersell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.webview.MainWebFragment;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

    private MainActivity activity;
    private WebView webView;
    /**
     * Taken from the shadow after setup, so it is the client the page really installed; the tests
     * call its callbacks directly instead of loading pages.
     */
    private WebViewClient client;

    @Before
    public void start() {
        // setup() takes the activity through create, start, resume and visible, so each test
        // starts from a shown activity with its WebView in place.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = Harness.mainWebView(activity);
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * A main-frame GET request with a user gesture and no headers; only the URL differs between
     * calls, so the results seen in the tests come from the URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private void clickButton(AlertDialog dialog, int which) {
        // The click posts the dialog's handler work, and idling runs it, so its toasts, started
        // activities or SSL answers are visible to the next assert.
        dialog.getButton(which).performClick();
        Harness.idle();
    }

    @Test
    public void clipboardMessagePutsTheTextOnTheClipboard() {
        // The message type picks the clipboard write, and its text must land as the first item of
        // the primary clip.
        Harness.post(activity, "{\"type\":\"clipboard-write-text\",\"text\":\"order 42\"}");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("order 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void downloadBlobWritesTheFileAndOpensItThroughTheProvider() throws Exception {
        // as on a device, Downloads lies in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The Downloads folder under the redirected external storage, which must hold no file
        // after the next post for the count check to pass.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // A blob that is not a data URL is ignored: no file is written and no dialog is shown.
        Harness.post(activity, "{\"type\":\"download-blob\",\"blob\":\"no data url\",\"downloadFilename\":\"a.txt\"}");
        assertEquals(0, downloads.list().length);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The filename carries a ../up/ prefix, yet the file is expected directly in Downloads as
        // note.txt, so the directory part of the name is dropped.
        String blob = "{\"type\":\"download-blob\",\"blob\":\"data:text/plain;base64,aGVsbG8=\",\"downloadFilename\":\"../up/note.txt\"}";
        Harness.post(activity, blob);
        assertEquals("hello", new String(Files.readAllBytes(new File(downloads, "note.txt").toPath())));

        // with no app to open it, a toast says so
        shadowOf(activity.getApplication()).checkActivities(true);
        // The positive button of the dialog shown after saving asks to open the file; with
        // checkActivities(true) nothing resolves the view intent, so a toast reports it.
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("No app here opens TXT files.", ShadowToast.getTextOfLatestToast());

        // With the checks off, the view intent is recorded as started; the same blob is posted
        // again to get a fresh dialog.
        shadowOf(activity.getApplication()).checkActivities(false);
        Harness.post(activity, blob);
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The file is handed over as a content URI from the app's provider with a read grant, and
        // its type is the MIME type from the data URL.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("tw.wellatix.supersell.provider", view.getData().getAuthority());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloadLinkEnqueuesTheRequestOrSaysItFailed() {
        // The arguments are url, user agent, content disposition, MIME type and length. An https
        // link gives one DownloadManager request, whose destination takes its name from the URL
        // path.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://seller.portal.example/files/report.pdf", "", "", "application/pdf", 3);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertTrue(shadowOf(shadowOf(manager).getRequest(0)).getDestination().toString().endsWith("/Download/report.pdf"));
        assertEquals("Downloading into Downloads.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // DownloadManager.Request accepts only http and https URIs, so the ftp link adds no
        // request and the failure dialog becomes the latest one.
        shadowOf(webView).getDownloadListener().onDownloadStart("ftp://files.example/report.pdf", "", "", "application/pdf", 3);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("The download could not start.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void fileInputGetsThePickedFileOrNullWhenCancelled() {
        List<Uri[]> received = new ArrayList<>();
        ShadowActivity shadow = shadowOf(activity);
        // received::add acts as the ValueCallback, and null is passed as the FileChooserParams.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, received::add, null);
        Harness.idle();
        // The chooser starts a GET_CONTENT picker for any openable type, and the picker's result
        // comes back through the activity.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("*/*", picker.intent.getType());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri file = Uri.parse("content://files/1");
        // RESULT_OK with data must reach the callback as a one-element array holding that URI.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, received.get(0));

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, received::add, null);
        Harness.idle();
        // A cancelled pick must still call back, with null, so the list ends with two entries, the
        // second null.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));
    }

    @Test
    public void historyShowsUpAndUpAndBackGoBack() {
        // With canGoBack true, a history update shows the Up arrow; Up and then Back each call
        // goBack, giving two invocations.
        shadowOf(webView).setCanGoBack(true);
        client.doUpdateVisitedHistory(webView, "https://seller.portal.example/m/detail", false);
        Harness.idle();
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        activity.onSupportNavigateUp();
        activity.onBackPressed();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());

        // With no history left the arrow hides, and Back finishes the activity instead of calling
        // goBack, so the count stays at 2.
        shadowOf(webView).setCanGoBack(false);
        client.doUpdateVisitedHistory(webView, "https://seller.portal.example/m", false);
        Harness.idle();
        assertFalse((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        activity.onBackPressed();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOffThePortalAndNewWindowsOpenTheBrowser() {
        // A portal link stays in the WebView: the override returns true, the page loads it itself,
        // and no external activity starts.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://seller.portal.example/m/item")));
        assertEquals("https://seller.portal.example/m/item", Harness.lastUrl(webView));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A link to another host is handed to an external activity carrying that URL.
        client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/page"));
        assertEquals("https://elsewhere.example/page", shadowOf(activity).getNextStartedActivity().getDataString());

        // A new window is asked for with a transport message, as the WebView API does, and the
        // chrome client must put a WebView into the transport.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        message.obj = transport;
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message);
        WebView window = transport.getWebView();
        // Even a portal URL loaded in the popup window goes to the browser as ACTION_VIEW.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, request("https://seller.portal.example/help"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://seller.portal.example/help", browser.getDataString());

        // with no app for the link, the page stays
        shadowOf(activity.getApplication()).checkActivities(true);
        // Here the start finds no activity, and that failure must not finish MainActivity.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, request("https://seller.portal.example/help"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sslDialogOnlyCancels() {
        List<String> answers = new ArrayList<>();
        // Each SSL error gets its own handler that records its answers; the positive and the
        // negative button both end in cancel, so neither proceeds.
        client.onReceivedSslError(webView, Harness.sslHandler(answers), null);
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        client.onReceivedSslError(webView, Harness.sslHandler(answers), null);
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("cancel", "cancel"), answers);
    }

    @Test
    public void aRecreatedPageGoesBackOncePerPress() {
        MainWebFragment fragment = Harness.mainFragment(activity);
        // Detaching and re-attaching the fragment rebuilds its view, so the test switches to the
        // new fragment.webView.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        webView = fragment.webView;
        shadowOf(webView).setCanGoBack(true);
        shadowOf(webView).getWebViewClient().doUpdateVisitedHistory(webView, "https://seller.portal.example/m/detail", false);
        Harness.idle();
        activity.onSupportNavigateUp();
        // One Up press must give exactly one goBack on the rebuilt WebView, so the handling is not
        // doubled after the re-attach.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }
}
