/*
 * Shows a login page in a WebView and waits for the page to report the result through a JavaScript
 * bridge. newInstance stores the URL in the arguments. onCreateView configures the WebView, loads
 * that URL and obtains the activity's MainViewModel. When the page posts JSON whose result flag is
 * true, MyJsInterface switches to the UI thread and checks that the current page still belongs to
 * Constants.HOST. It then saves the access token, refresh token and user ID to preferences and
 * marks the view model finished.
 */
package tw.wellatix.supersell.ui;

import android.app.AlertDialog;
import android.app.Activity;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;

import tw.wellatix.supersell.MainActivity;
import tw.wellatix.supersell.R;
import tw.wellatix.supersell.api.response.JSResult;
import tw.wellatix.supersell.viewmodel.MainViewModel;

public class LoginWebViewFragment extends Fragment {

    private static String TAG = "LoginWebViewFragment";
    public WebView mWebView;
    public String mURL;
    public MainViewModel mMainViewModel;

    public LoginWebViewFragment() {
    }

    /**
     * Passes the URL through the arguments Bundle under "url" so it survives fragment recreation;
     * onCreateView reads it back.
     */
    public static LoginWebViewFragment newInstance(String url) {
        LoginWebViewFragment fragment = new LoginWebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_webview, container, false);
        // Assumes getArguments() is non-null, as newInstance sets it; a missing "url" entry yields
        // an empty string.
        mURL = getArguments().getString("url", "");
        Log.v(TAG, "mURL=" + mURL);

        mWebView = rootView.findViewById(R.id.webview);
        // Exposes MyJsInterface to page scripts as window.AndroidListener, so a page can call
        // AndroidListener.postMessage(json).
        mWebView.addJavascriptInterface(new MyJsInterface(), "AndroidListener");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.v(TAG, "request.getUrl().toString()=" + request.getUrl().toString());
                // Loads every navigation in this same WebView; returning true stops the default
                // handling.
                mWebView.loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Lets pages written for the iOS message handler post to the Android bridge
                view.evaluateJavascript("window.webkit = { messageHandlers: { callback: window.AndroidListener} }", null);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Both dialog buttons cancel the request, so a page with a certificate error never
                // loads; with no activity to show a dialog, the request is cancelled at once.
                if (getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Received SSL Error!");
                    builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                        handler.cancel();
                    });
                    builder.setNegativeButton("cancel", (dialog, which) -> {
                        handler.cancel();
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    handler.cancel();
                }
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.loadUrl(mURL);

        ((MainActivity) getActivity()).showUpButton();

        if (getActivity() != null) {
            // Scoped to the activity, so this is the same MainViewModel instance that the activity
            // and its other fragments get, which lets setFinished reach them.
            mMainViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);
        }

        return rootView;
    }

    /**
     * Compares scheme and host ignoring case, and port exactly; a null url is rejected. For
     * example, HOST plus "/m" matches. The same host over http fails, and so does one with an
     * explicit ":443", because Uri reports -1 for HOST's absent port.
     */
    public static boolean isHostOrigin(String url) {
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri host = Uri.parse(Constants.HOST);
        return host.getScheme() != null && host.getScheme().equalsIgnoreCase(page.getScheme())
                && host.getHost() != null && host.getHost().equalsIgnoreCase(page.getHost())
                && host.getPort() == page.getPort();
    }

    class MyJsInterface {

        /**
         * Called on a WebView background thread rather than the UI thread, so the WebView and
         * preference work below is posted to the UI thread.
         */
        @JavascriptInterface
        public void postMessage(String json) {
            // The message carries tokens, so its content is not logged
            Log.v(TAG, "postMessage received");

            Gson gson = new Gson();
            try {
                // Malformed JSON throws and is caught below; null JSON makes fromJson return null,
                // and the exception from the next call is caught the same way.
                JSResult result = gson.fromJson(json, JSResult.class);
                if (result.getResult()) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            // Checks the origin of the page shown when the runnable runs, not when
                            // the message arrived.
                            if (mWebView == null || !isHostOrigin(mWebView.getUrl())) {
                                Log.v(TAG, "postMessage ignored for page outside host");
                                return;
                            }
                            // Stores the tokens and user ID before setFinished, so anything
                            // reacting to it can already read them.
                            Utils.updatePreference(activity, Constants.PREF_ACCESS_TOKEN, result.getAccessToken());
                            Utils.updatePreference(activity, Constants.PREF_REFRESH_TOKEN, result.getRefreshToken());
                            Utils.updatePreference(activity, Constants.PREF_USER_ID, result.getUserId());

                            mMainViewModel.setFinished(true);
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
