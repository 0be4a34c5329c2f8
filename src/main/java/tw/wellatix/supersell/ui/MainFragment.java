/*
 * Hosts a WebView that shows the portal's pages under a two-tab bar and bridges those pages to
 * native features. Navigation ids arrive from the fragment arguments, the tab bar and the shared
 * MainViewModel. onItemSelected turns each id into a URL through Utils, loads it and records the
 * id in mNaviId. The WebViewClient callbacks switch between the loading view and the WebView and
 * call setupTabLayout, which sets tab visibility and the back button from mNaviId and the WebView
 * history. Pages call back through MyJsInterface.postMessage with JSON messages, while file picks
 * go through the view model and plain downloads through DownloadManager.
 */
package tw.wellatix.supersell.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;

import tw.wellatix.supersell.MainActivity;
import tw.wellatix.supersell.R;
import tw.wellatix.supersell.api.response.JSResult;
import tw.wellatix.supersell.model.BottomTab;
import tw.wellatix.supersell.viewmodel.MainViewModel;

public class MainFragment extends Fragment implements FragmentManager.OnBackStackChangedListener {
    private static String TAG = MainFragment.class.getSimpleName();

    private WebView mWebView;
    private View mLoadingView;
    private TabLayout mTabLayout;
    private MainViewModel mMainViewModel;
    /**
     * Last id handled by onItemSelected, with -1 already mapped to home. It is updated even when
     * no URL was loaded, and setupTabLayout reads it when a page finishes.
     */
    private int mNaviId;
    /**
     * Pending file-chooser callback from the page. It is held from onShowFileChooser until the
     * view model posts a file result, then cleared so the callback receives exactly one value.
     */
    private ValueCallback<Uri[]> mResultUri;
    public MainFragment() {

    }

    /**
     * Stores the id under "naviId". onCreateView reads it back and loads that page after starting
     * the home load.
     */
    static public MainFragment newInstance(int naviId) {
        MainFragment fragment = new MainFragment();

        Bundle args = new Bundle();

        args.putInt("naviId", naviId);

        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order of steps matters here: the tab bar and WebView are set up first, then the home
        // URL load starts, then the view-model observers are wired, and the argument id is loaded
        // last so that its page replaces the home load.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        mWebView = view.findViewById(R.id.webview);
        mLoadingView = view.findViewById(R.id.view_loading);

        mTabLayout = view.findViewById(R.id.tab_layout);
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.tab_title_sale));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.tab_title_report));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 always goes home. Tab 1 opens the report page only when both tokens are
                // stored; otherwise it asks the view model to log in, with the report id as the
                // target.
                if (tab.getPosition() == 0) {
                    onItemSelected(BottomTab.HOME.actionId);
                } else if (Utils.isLogin(getActivity())) {
                    onItemSelected(Constants.REPORT_ID);
                } else {
                    mMainViewModel.processLogin(Constants.REPORT_ID);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // JavaScript must stay enabled for the AndroidListener bridge and for the window.webkit
        // shim injected in onPageStarted. Multiple-window support sends window.open calls to
        // onCreateWindow below.
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);

        mWebView.getSettings().setDomStorageEnabled(true);

        // This later call turns built-in zoom controls back on, so the earlier false setting has
        // no effect.
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setAllowFileAccess(true);

        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setDatabaseEnabled(true);

        mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.getSettings().setSupportMultipleWindows(true);

        // Exposed to pages as window.AndroidListener. The name must match the shim evaluated in
        // onPageStarted, or pages that post through window.webkit reach nothing.
        mWebView.addJavascriptInterface(new MainFragment.MyJsInterface(), "AndroidListener");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // History is cleared on both start and finish, so the loaded page is the only
                // entry and canGoBack reflects only history added after this load.
                mWebView.clearHistory();
                mLoadingView.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);

                setupTabLayout(true);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The loading view covers the WebView until onPageFinished swaps them back.
                mLoadingView.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                mWebView.clearHistory();

                // Route the iOS-style message handler to the Android JS interface
                view.evaluateJavascript("window.webkit = { messageHandlers: { callback: window.AndroidListener} }", null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.v(TAG, "request.getUrl().toString()=" + request.getUrl().toString());
                // Only the portal's own pages may reach the JS bridge; other links open in the browser
                if (LoginWebViewFragment.isHostOrigin(request.getUrl().toString())) {
                    // Matching URLs are loaded again through loadUrl, so the start and finish
                    // callbacks and the bridge shim run for them.
                    mWebView.loadUrl(request.getUrl().toString());
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "no activity for the link");
                    }
                }
                // Returning true in both branches means the WebView never follows a link on its
                // own.
                return true;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                Log.v(TAG, "doUpdateVisitedHistory");
                // Called on each history update. Passing false makes showHideTab decide from
                // canGoBack alone instead of selecting a tab by mNaviId.
                setupTabLayout(false);
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Both buttons, and the branch without an activity, call cancel, so a page with a
                // certificate error never loads; the dialog only tells the user.
                if (getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Received SSL Error!");
                    builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> handler.cancel());
                    builder.setNegativeButton("cancel", (dialog, which) -> handler.cancel());
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    handler.cancel();
                }
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.v(TAG, "onShowFileChooser");
                // Returning true tells WebView the chooser is handled here. The callback waits in
                // mResultUri until the getFileResult observer delivers the picked URIs.
                mResultUri = filePathCallback;
                mMainViewModel.openFileChooser();
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Log.v(TAG, "onCreateWindow");
                // The new WebView is never added to the layout. Its client hands every URL it is
                // asked to load to an external app through ACTION_VIEW, so popups never render
                // inside the app.
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                            startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "no activity for the link");
                        }
                        return true;
                    }
                });

                // Passing the new WebView back through the transport message is what makes WebView
                // send the popup's navigation to it.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.v(TAG, "onConsoleMessage=" + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            //Getting file name from URL string
            String fileName;
            String[] split = url.split("/");
            if (split.length > 0) {
                fileName = split[split.length - 1];
            } else {
                return;
            }

            Log.v(TAG, "on downloadListener url = " + url + "; file name = " + fileName);
            startDownloading(url, fileName);
        });

        mWebView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);

        // The seller flag is read straight from the activity-scoped view model because
        // mMainViewModel is assigned only below. With no activity it defaults to true, and
        // buildNavigationUrl then returns an empty string.
        boolean isNormal = getActivity() == null || new ViewModelProvider(getActivity()).get(MainViewModel.class).isSeller();
        mWebView.loadUrl(Utils.buildNavigationUrl(getActivity(), BottomTab.HOME.actionId, isNormal));

        if (getActivity() != null) {
            // Activity-scoped, so the navigation, file-result and go-back events observed here
            // come from the same instance the activity uses.
            mMainViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);
            mMainViewModel.getNavigationItem().observe(getViewLifecycleOwner(), this::onItemSelected);
            mMainViewModel.getFileResult().observe(getViewLifecycleOwner(), uris -> {
                // A file result that arrives with no pending callback is dropped.
                if (mResultUri != null) {
                    mResultUri.onReceiveValue(uris);
                    mResultUri = null;
                }
            });

            mMainViewModel.getGoBack().observe(getViewLifecycleOwner(), aBoolean -> {
                // Any non-null value, true or false, triggers goBack.
                if (aBoolean != null && mWebView != null) {
                    mWebView.goBack();
                }
            });
            // The back button starts hidden; showHideTab turns it on once WebView history allows
            // going back.
            mMainViewModel.showBack(false);
        }

        if (getArguments() != null) {
            // Must run after mMainViewModel is set, because onItemSelected does nothing while the
            // view model is null.
            onItemSelected((Integer) getArguments().get("naviId"));
        }

        return view;
    }

    @Override
    public void onBackStackChanged() {
        // Hides the up button only once the back stack is empty. The cast requires the host
        // activity to be MainActivity.
        if (getActivity() != null && getActivity().getSupportFragmentManager().getBackStackEntryCount() < 1) {
            ((MainActivity)getActivity()).hideUpButton();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Maps an id to a URL: -1 means home, LINK_ID uses a URL held by the view model, FAST_ORDER_ID
     * builds an order URL from the stored order id, and any other id goes through
     * buildNavigationUrl. An empty URL skips the load but still records the id. For example, a
     * null activity makes both builders return "", the page stays as it was, and mNaviId still
     * changes.
     */
    private void onItemSelected(int id) {
        if (mWebView != null && mMainViewModel != null) {

            if (id == -1) {
                id = BottomTab.HOME.actionId;
            }

            boolean isNormal = mMainViewModel.isSeller();

            String url;
            if (id == Constants.LINK_ID) {
                url = mMainViewModel.getBundleUrl();
            } else if (id == Constants.FAST_ORDER_ID) {
                String orderId = mMainViewModel.getFastOrderId();
                url = Utils.buildOrderUrl(getActivity(), orderId, isNormal);
            } else {
                url = Utils.buildNavigationUrl(getActivity(), id, isNormal);
            }

            Log.v(TAG, "onItemSelected id = " + id);

            if (!TextUtils.isEmpty(url)) {
                mLoadingView.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                mWebView.loadUrl(url);
            }
            mNaviId = id;
        }
    }

    /**
     * With a navigation id, this sets tab visibility and selection for home and report, and sets
     * the back button from canGoBack. With null it reacts only to history: it hides the tabs on a
     * home page that has history and restores them when there is none. Tabs are shown only when
     * the view model reports a non-seller.
     */
    private void showHideTab(Integer naviId) {
        if (mTabLayout != null && mWebView != null) {
            boolean isShowTab = mMainViewModel != null && !mMainViewModel.isSeller();

            if (naviId != null) {
                if (naviId == BottomTab.HOME.actionId || naviId == Constants.REPORT_ID) {
                    mTabLayout.setVisibility(isShowTab ? View.VISIBLE : View.GONE);

                    if (naviId == BottomTab.HOME.actionId) {
                        // Selecting a tab other than the current one fires onTabSelected, which
                        // calls onItemSelected and loads that tab's page again. Reselecting the
                        // current tab only reaches the empty onTabReselected, so a finished load
                        // does not loop.
                        mTabLayout.selectTab(mTabLayout.getTabAt(0));
                    } else {
                        mTabLayout.selectTab(mTabLayout.getTabAt(1));
                    }
                } else {
                    mTabLayout.setVisibility(View.GONE);
                }

                if (mMainViewModel != null) {
                    mMainViewModel.showBack(mWebView.canGoBack());
                }
            } else {
                if (mWebView.canGoBack()) {
                    if (mNaviId == BottomTab.HOME.actionId) {
                        mTabLayout.setVisibility(View.GONE);
                    }

                    if (mMainViewModel != null) {
                        mMainViewModel.showBack(true);
                    }
                } else {
                    if (mNaviId == BottomTab.HOME.actionId) {
                        mTabLayout.setVisibility(isShowTab ? View.VISIBLE : View.GONE);
                    }

                    if (mMainViewModel != null) {
                        mMainViewModel.showBack(false);
                    }
                }
            }
        }
    }

    /**
     * true means a full page load has finished and the tab choice follows mNaviId. false means a
     * history update, where only canGoBack matters. Nothing happens without a WebView or an
     * activity.
     */
    private void setupTabLayout(boolean showNavi) {
        if (mWebView != null && getActivity() != null) {
            if (showNavi) {
                showHideTab(mNaviId);
            } else {
                showHideTab(null);
            }
        }
    }

    public void openFile(Context context, String path, String mimeType, String fileName) {
        try {
            // The suffix shown in the error toast is everything after the first dot. For example,
            // report.final.pdf gives FINAL.PDF after upper-casing, and a name with no dot gives
            // the whole name because indexOf returns -1.
            int index = fileName.indexOf(".");
            String suffix = fileName.substring(index + 1);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The authority is the package name plus ".provider". It must match a declared
                // FileProvider that covers the path, or the call throws and the outer catch only
                // logs it.
                intent.setDataAndType(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(path)), mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getResources().getString(R.string.error_open, suffix.toUpperCase()), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "open file error");
        }
    }

    /**
     * Enqueues the URL with DownloadManager into the public Downloads folder under the given name.
     * The dialog is shown right after enqueue returns, before the transfer finishes; completion is
     * reported only by the system notification.
     */
    public void startDownloading(String url, String file) {
        if (getActivity() != null) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file);
            DownloadManager mgr = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            mgr.enqueue(request);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getActivity().getString(R.string.dialog_downloading));
            builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> dialog.dismiss());
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Parses each posted JSON string into JSResult and dispatches on its type, compared
     * case-insensitively. Unknown types are ignored. Any exception, including one from a null type
     * or a malformed data URL, is caught and printed. View-model calls are posted with
     * runOnUiThread.
     */
    class MyJsInterface {
        @JavascriptInterface
        public void postMessage(String value) {
            Log.v(TAG, "postMessage received");
            Gson gson = new Gson();
            try {
                JSResult result = gson.fromJson(value, JSResult.class);

                if (getActivity() != null) {
                    if (result.getType().equalsIgnoreCase("logout")) {
                        getActivity().runOnUiThread(() -> mMainViewModel.setFinished(false));
                    } else if (result.getType().equalsIgnoreCase("request-login")) {
                        getActivity().runOnUiThread(() -> mMainViewModel.processLogin(BottomTab.HOME.actionId));
                    } else if (result.getType().equalsIgnoreCase("refresh-token")) {
                        String accessToken = result.getAccessToken();
                        String refreshToken = result.getRefreshToken();

                        // The tokens are stored before refreshToken runs. apply updates the
                        // in-memory preferences at once, so URLs built afterwards by Utils carry
                        // the new tokens.
                        Utils.updatePreference(getActivity(), Constants.PREF_ACCESS_TOKEN, accessToken);
                        Utils.updatePreference(getActivity(), Constants.PREF_REFRESH_TOKEN, refreshToken);

                        getActivity().runOnUiThread(() -> mMainViewModel.refreshToken());
                    } else if (result.getType().equalsIgnoreCase("clipboard-write-text")) {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("clipboard text", result.getText());
                        clipboard.setPrimaryClip(clip);
                    } else if (result.getType().equalsIgnoreCase("download-blob")) {
                        String downloadBlobStr = result.getBlob();
                        String fileName = result.getDownloadFilename();

                        // Expects a data URL such as data:application/pdf;base64,<payload>.
                        // Splitting on commas gives the header and the payload, and the MIME type
                        // is the text between the first colon and the first semicolon, here
                        // application/pdf. Any extra comma makes the length differ from 2, so the
                        // message is rejected.
                        String[] tempStr = downloadBlobStr.split(",");

                        if (tempStr.length == 2) {
                            int firstIndex = tempStr[0].indexOf(":");
                            int secondIndex = tempStr[0].indexOf(";");
                            String mimeType = tempStr[0].substring(firstIndex + 1, secondIndex);

                            // decode the base64 payload of the data URL
                            byte[] imgBytesData = Base64.decode(tempStr[1], Base64.DEFAULT);

                            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            File file = new File(downloadDir + "/" + fileName);
                            // Refuses names that resolve outside Downloads. For example, ../x.pdf
                            // canonicalizes into the parent folder and fails the prefix check. The
                            // trailing separator also rejects sibling folders whose names merely
                            // start with the Downloads path.
                            if (!file.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
                                Log.e(TAG, "Invalid file name");
                                return;
                            }

                            // The flag makes the dialog appear only after a successful write. A
                            // failed write is printed and ends the call.
                            boolean written = false;
                            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                                fileOutputStream.write(imgBytesData);
                                fileOutputStream.flush();
                                written = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!written) {
                                return;
                            }

                            // The bridge calls in on its own thread; a dialog needs the UI thread
                            getActivity().runOnUiThread(() -> {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.dialog_title);
                                builder.setMessage(getActivity().getString(R.string.dialog_content));
                                builder.setNegativeButton(R.string.btn_close, (dialog, which) -> dialog.dismiss());
                                builder.setPositiveButton(R.string.btn_open, (dialog, which) -> {
                                    dialog.dismiss();
                                    // file and mimeType are captured from this message, so Open
                                    // views exactly the file just written.
                                    openFile(getActivity(), file.getPath(), mimeType, fileName);
                                });
                                final AlertDialog dialog = builder.create();
                                dialog.show();
                            });
                        } else {
                            Log.e(TAG, "Data format error");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
