/*
 * Shows a login web page in a WebView and receives the login result from the page through a
 * JavaScript bridge. The URL arrives in the fragment arguments under "url", and every navigation
 * stays inside the same WebView. After each page load, a script points
 * window.webkit.messageHandlers.callback at the bridge, so pages that post through that path also
 * reach it. A successful result from a page on the login host saves the tokens and user id to
 * preferences and marks the shared MainViewModel finished.
 */
package app.webview;

import android.app.Activity;
import android.app.AlertDialog;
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
import tw.wellatix.supersell.ui.Constants;
import tw.wellatix.supersell.ui.Utils;
import tw.wellatix.supersell.viewmodel.MainViewModel;

public class LoginWebViewFragment extends Fragment {

    private static final String TAG = LoginWebViewFragment.class.getSimpleName();

    /**
     * Taken from the activity's ViewModelProvider, so the activity and its other fragments share
     * this instance and see the finished flag the bridge sets.
     */
    public MainViewModel mMainViewModel;

    public WebView mWebView;

    /**
     * Read from the arguments in onCreateView, and "" when the key is absent.
     */
    public String mURL;

    public static final int DEFAULT_INDEX = 0;

    /**
     * The URL goes into the arguments bundle, which the system keeps when it recreates the
     * fragment, unlike constructor fields.
     */
    public static LoginWebViewFragment newInstance(String url){
        final LoginWebViewFragment fr = new LoginWebViewFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("url", url);
        fr.setArguments(bundle);
        return fr;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_login_webview, container, false);

        Bundle bundle = getArguments();
        mURL = bundle.getString("url", "");
        Log.v(TAG, "mURL=" + mURL);

        mWebView = (WebView) view.findViewById(R.id.webview);

        // Page scripts see JsBridge as window.AndroidListener and can call only its
        // @JavascriptInterface methods, which run on a WebView background thread.
        mWebView.addJavascriptInterface(new JsBridge(), "AndroidListener");

        //设置WebViewClient类
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.v(TAG, "request.getUrl().toString()=" + request.getUrl().toString());
                // Loads every navigation in this WebView and returns true, so links never leave
                // for an outside browser.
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

                // A new page starts with a fresh window object, so the alias is set again after
                // every finished load.
                view.evaluateJavascript("window.webkit = { messageHandlers: { callback: window.AndroidListener} }", null);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // With no activity no dialog can be shown, so the load is cancelled at once.
                if (getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Received SSL Error!");
                    // SslErrorDialogListener cancels for both index 0 and index 1, so either
                    // button stops the page that has the certificate error.
                    builder.setPositiveButton(R.string.btn_ok, new SslErrorDialogListener(handler, 0));
                    builder.setNegativeButton("cancel", new SslErrorDialogListener(handler, 1));
                    builder.create().show();
                } else {
                    handler.cancel();
                }
            }
        });

        //设置WebChromeClient类
        mWebView.setWebChromeClient(new WebChromeClient());

        // The bridge and the injected alias both depend on JavaScript being on.
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);

        mWebView.getSettings().setDomStorageEnabled(true);
        // This later call sets built-in zoom to true again; the last call wins over the false set
        // above.
        mWebView.getSettings().setBuiltInZoomControls(true);

        mWebView.getSettings().setAllowContentAccess(true);

        mWebView.getSettings().setAllowFileAccess(true);

        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setDatabaseEnabled(true);

        //load url
        mWebView.loadUrl(mURL);

        final MainActivity activity = (MainActivity) getActivity();
        activity.setActionBarMode(false);

        if (getActivity() != null) {
            mMainViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);
        }

        return view;

    } // onCreateView

    /**
     * The page calls this inner class on a background thread, so the work that reads the WebView
     * is posted to the UI thread.
     */
    public final class JsBridge{
        @JavascriptInterface
        public void postMessage(String json) {
            Log.v(TAG, "json received");
            // A new Gson is made for each message. Any exception from parsing the JSON or reading
            // the result is caught below and only printed.
            Gson gson = new Gson();
            try {
                JSResult result = gson.fromJson(json, JSResult.class);
                // Only a result whose flag is true goes on; any other result is ignored and
                // nothing is sent back to the page.
                if (result.getResult()) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // WebView.getUrl has to be called on the UI thread. The host check uses
                        // the URL that is current when this task runs, not when the message was
                        // posted.
                        activity.runOnUiThread(() -> {
                            // 只接受登录页所在主机的页面
                            if (mWebView == null || !tw.wellatix.supersell.ui.LoginWebViewFragment.isHostOrigin(mWebView.getUrl())) {
                                return;
                            }
                            // 将accessToken refreshToken userID保存
                            Utils.updatePreference(activity, Constants.PREF_ACCESS_TOKEN, result.getAccessToken());
                            Utils.updatePreference(activity, Constants.PREF_REFRESH_TOKEN, result.getRefreshToken());
                            Utils.updatePreference(activity, Constants.PREF_USER_ID, result.getUserId());

                            // Set only after the three preference writes have been issued, so
                            // observers learn of the finish after the saves start.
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
