/*
 * Hosts a WebView that shows the portal and links it to the activity-scoped MainViewModel.
 * loadTabUrl turns a tab or action id into a portal address, appends the stored access and refresh
 * tokens as query parameters, and records the id in currentTabId. The WebViewClient callbacks then
 * use that id to show or hide the sale/report tabs and publish canGoBackLiveData. Pages call back
 * through JsBridge, exposed as window.AndroidListener, to store tokens, copy text, save data-URL
 * downloads, or hand work to JsActionRunnable. onCreateView must assign viewModel before its first
 * loadTabUrl call, because loadTabUrl does nothing while viewModel is null.
 */
package app.webview;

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
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;

import tw.wellatix.supersell.MainActivity;
import tw.wellatix.supersell.R;
import tw.wellatix.supersell.api.response.JSResult;
import tw.wellatix.supersell.model.BottomTab;
import tw.wellatix.supersell.ui.Constants;
import tw.wellatix.supersell.ui.Utils;
import tw.wellatix.supersell.viewmodel.MainViewModel;

public class MainWebFragment extends Fragment {
    /**
     * The id is stored under "naviId" and read back at the end of onCreateView for the first
     * loadTabUrl call, where -1 stands for the home tab.
     */
    public static MainWebFragment newInstance(int naviId) {
        MainWebFragment webFragment = new MainWebFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("naviId", naviId);
        webFragment.setArguments(bundle);
        return webFragment;
    }

    static final String TAG = MainWebFragment.class.getSimpleName();
    private static final String BASE_URL = "https://seller.portal.example";
    /**
     * Last id handled by loadTabUrl, after -1 has been mapped to home; the page callbacks compare
     * it with the home and report ids to decide whether the tabs are visible.
     */
    public int currentTabId;
    public WebView webView;
    public View loadingView;
    public TabLayout tabLayout;
    /**
     * Set by onShowFileChooser; this class only stores it, and an observer of fileChooserLiveData
     * is expected to complete it.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public MainViewModel viewModel;

    // Drops the query string, which carries the session tokens, before logging.
    private static String withoutQuery(String url) {
        if (url == null) {
            return null;
        }
        // For example, ".../m?appAccessToken=x" becomes ".../m"; a URL without '?' is returned
        // unchanged.
        int queryStart = url.indexOf('?');
        return queryStart >= 0 ? url.substring(0, queryStart) : url;
    }

    // True when the address points at the portal that this fragment is built around.
    private static boolean isPortalUrl(Uri uri) {
        if (uri == null) {
            return false;
        }
        Uri base = Uri.parse(BASE_URL);
        return base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost() != null
                && base.getHost().equalsIgnoreCase(uri.getHost());
    }

    public static final class JsBridge {
        final MainWebFragment webFragment;
        public JsBridge(MainWebFragment webFragment) {
            this.webFragment = webFragment;
        }

        @JavascriptInterface
        public void postMessage(String message) {
            Log.v(TAG, "json received");
            Gson gson = new Gson();
            try {
                JSResult result = gson.fromJson(message, JSResult.class);
                // A detached fragment drops the message, because every branch needs the activity
                // for preferences, system services or the UI thread.
                if (webFragment.getActivity() != null) {
                    if (result.getType().equalsIgnoreCase("logout")) {
                        webFragment.getActivity().runOnUiThread(new JsActionRunnable(this, 0));
                    } else if (result.getType().equalsIgnoreCase("request-login")) {
                        webFragment.getActivity().runOnUiThread(new JsActionRunnable(this, 1));
                    } else if (result.getType().equalsIgnoreCase("refresh-token")) {
                        String accessToken = result.getAccessToken();
                        String refreshToken = result.getRefreshToken();
                        // Both tokens are saved under the same keys that loadTabUrl reads, before
                        // action 2 announces the refresh, so later URLs carry the new values.
                        Utils.updatePreference(webFragment.getActivity(), Constants.PREF_ACCESS_TOKEN, accessToken);
                        Utils.updatePreference(webFragment.getActivity(), Constants.PREF_REFRESH_TOKEN, refreshToken);
                        webFragment.getActivity().runOnUiThread(new JsActionRunnable(this, 2));
                    } else if (result.getType().equalsIgnoreCase("clipboard-write-text")) {
                        // This branch runs directly on the bridge thread; no UI-thread hop is
                        // needed to set the clipboard.
                        ClipboardManager clipboard = (ClipboardManager) webFragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("clipboard text", result.getText());
                        clipboard.setPrimaryClip(clip);
                    } else if (result.getType().equalsIgnoreCase("download-blob")) {
                        String blob = result.getBlob();
                        String filename = result.getDownloadFilename();
                        // Keep only the last path segment so a page cannot write outside Downloads
                        if (filename != null) {
                            filename = new File(filename).getName();
                        }
                        // A data URL such as "data:application/pdf;base64,AAAA" splits at the
                        // comma into a header and a payload. A payload without a comma, or with
                        // more than one, is logged as a format error and nothing is written.
                        String[] splits = blob.split(",");
                        if (splits.length == 2) {
                            // Takes the text between the first ':' and the first ';', so the
                            // example header yields "application/pdf", later used as the MIME type
                            // to open the file. A header without ';' makes substring throw into
                            // the outer catch.
                            String type = splits[0].substring(splits[0].indexOf(":") + 1, splits[0].indexOf(";"));

                            // Flag 0 is Base64.DEFAULT; invalid Base64 throws
                            // IllegalArgumentException, which the outer catch absorbs.
                            byte[] pdfAsBytes = Base64.decode(splits[1], 0);
                            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + filename);

                            boolean written = false;
                            // Append mode is false, so a file with the same name in Downloads is
                            // overwritten.
                            try (FileOutputStream os = new FileOutputStream(file, false)) {
                                os.write(pdfAsBytes);
                                os.flush();
                                written = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The dialog offers to open the file, so it is shown only after a
                            // successful write.
                            if (!written) {
                                return;
                            }
                            // The bridge calls in on its own thread; a dialog needs the UI thread
                            String savedName = filename;
                            webFragment.getActivity().runOnUiThread(() -> {
                                AlertDialog.Builder builder = new AlertDialog.Builder(webFragment.getActivity());
                                builder.setTitle(R.string.dialog_title);
                                builder.setMessage(webFragment.getActivity().getString(R.string.dialog_content));
                                builder.setNegativeButton(R.string.btn_close, new DismissListener(1));
                                builder.setPositiveButton(R.string.btn_open, new OpenFileClickListener(this, file, type, savedName));
                                AlertDialog redDialog = builder.create();
                                redDialog.show();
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

    /**
     * Maps an action id to a portal URL and loads it; -1 means home. An unrecognised id in the
     * last branch leaves the bare BASE_URL and appends only the query. If the activity is
     * detached, url stays empty, nothing loads, and currentTabId still changes.
     */
    public final void loadTabUrl(int actionId) {
        if (webView != null && viewModel != null) {
            int newActionId;
            if (actionId == -1) {
                newActionId = BottomTab.HOME.actionId;
            } else {
                newActionId = actionId;
            }
            // Seller accounts get the "/famistore" paths; the others get the "/middle" or "/m"
            // paths.
            boolean isSeller = viewModel.isSeller();
            String url = "";
            if (newActionId == Constants.LINK_ID) {
                // URL handed over through the view model
                url = viewModel.getBundleUrl();
                if (viewModel.bundleUrlLiveData == null) {
                    viewModel.bundleUrlLiveData = new MutableLiveData<>();
                }
                // After the handed-over address is read, bundleUrlLiveData is reset to an empty
                // string.
                viewModel.bundleUrlLiveData.setValue("");
            } else if (newActionId == Constants.FAST_ORDER_ID) {
                // Order list filtered by the stored text
                if (viewModel.textFilterLiveData == null) {
                    viewModel.textFilterLiveData = new MutableLiveData<>();
                }
                // A missing filter becomes "". Uri.encode escapes it, so "a b" becomes "a%20b";
                // the tokens are appended as stored, without encoding.
                String textFilter = viewModel.textFilterLiveData.getValue();
                if (textFilter == null) {
                    textFilter = "";
                }
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    String appAccessToken = Utils.getPreference(activity, Constants.PREF_ACCESS_TOKEN);
                    String appRefreshToken = Utils.getPreference(activity, Constants.PREF_REFRESH_TOKEN);
                    // Seller with filter "123": BASE_URL +
                    // "/famistore/middle/order-query/seller?textFilter=123&appOsType=android&appAccessToken=…&appRefreshToken=…".
                    // Unlike the branch below, no appVersion parameter is added.
                    url = BASE_URL + (isSeller ? "/famistore/middle/order-query/seller?textFilter=" : "/middle/order-mgmt/common-order?textFilter=") + Uri.encode(textFilter) + "&appOsType=android&appAccessToken=" + appAccessToken + "&appRefreshToken=" + appRefreshToken;
                }
            } else {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    String appAccessToken = Utils.getPreference(activity, Constants.PREF_ACCESS_TOKEN);
                    String appRefreshToken = Utils.getPreference(activity, Constants.PREF_REFRESH_TOKEN);
                    boolean needToken = true;
                    url = BASE_URL;
                    if (newActionId == BottomTab.HOME.actionId) {
                        // Without both tokens the home tab falls back to "/m" and leaves out the
                        // token parameters, since needToken becomes false.
                        if (TextUtils.isEmpty(appAccessToken) || TextUtils.isEmpty(appRefreshToken)) {
                            url = url + "/m";
                            needToken = false;
                        } else {
                            url = url + (isSeller ? "/famistore/middle" : "/m/middle");
                        }
                    } else if (newActionId == BottomTab.STORE.actionId) {
                        url = url + "/famistore/middle/mall-mgmt";
                    } else if (newActionId == BottomTab.PRODUCT.actionId) {
                        url = url + (isSeller ? "/famistore/middle/merchandise-mgmt" : "/middle/mall-and-merchandise-mgmt/merchandise-mgmt");
                    } else if (newActionId == BottomTab.ORDER.actionId) {
                        url = url + (isSeller ? "/famistore/middle/order-query/seller" : "/middle/order-mgmt/common-order");
                    } else if (newActionId == BottomTab.FINANCE.actionId) {
                        url = url + (isSeller ? "/famistore/middle/accounting-query" : "/middle/accounting-mgmt/seller-accounting");
                    } else if (newActionId == R.id.img_mine) {
                        url = url + (isSeller ? "/m/app/famistore/mine" : "/m/app/mine");
                    } else if (newActionId == R.id.img_message) {
                        url = url + "/m/app/chat";
                    } else if (newActionId == Constants.REPORT_ID) {
                        // Report page
                        url = url + "/middle/report";
                    } else if (newActionId == R.id.img_cart) {
                        url = url + "/shopping-cart";
                    }
                    // The query begins here with '?', so none of the path pieces above may contain
                    // one; every URL in this branch gets appOsType and appVersion.
                    url = url + "?appOsType=android&appVersion=1.13.1";
                    if (needToken) {
                        url = url + "&appAccessToken=" + appAccessToken + "&appRefreshToken=" + appRefreshToken;
                    }
                }
            }
            // The query is cut off before logging so the token parameters do not reach the log.
            Log.v(TAG, "onItemSelected URL = " + withoutQuery(url));
            if (!TextUtils.isEmpty(url)) {
                // The spinner stays up and the web view hidden until onPageFinished swaps them
                // back.
                loadingView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                webView.loadUrl(url);
            }
            currentTabId = newActionId;
        }
    }

    /**
     * Hands the URL to the system DownloadManager, with the file saved under public Downloads as
     * fileName. The dialog reports only whether the request was enqueued, not whether the download
     * finishes. Any exception, such as a malformed URI, selects the failure message. Nothing
     * happens while the fragment is detached.
     */
    public void startDownloading(String url, String fileName) {
        if (getActivity() != null) {
            boolean result = false;
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.trim()));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager dm = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);
                result = true;
            } catch (Exception e) {
                Log.e(TAG, "startDownloading error url = " + url, e);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getActivity().getString(result ? R.string.dialog_downloading : R.string.dialog_downloading_fail));
            builder.setPositiveButton(R.string.btn_ok, new DismissListener(0));
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void openFile(Context context, String path, String type, String fileName) {
        try {
            // Text after the first '.', used only in the error toast: "report.v2.pdf" gives
            // "v2.pdf", and a name without a dot is used whole.
            String fileType = fileName.substring(fileName.indexOf(".") + 1);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The authority must match a FileProvider declared as package name + ".provider".
                // getUriForFile throws IllegalArgumentException for paths outside its configured
                // roots, and the outer catch then only logs.
                String authority = context.getApplicationContext().getPackageName() + ".provider";
                final Uri uri = FileProvider.getUriForFile(context, authority, new File(path));
                intent.setDataAndType(uri, type);
                // Lets the viewer app read the content URI without holding storage permission
                // itself.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app handles this MIME type, so the user sees a toast naming the
                // upper-cased extension.
                Toast.makeText(context, context.getResources().getString(R.string.error_open, fileType.toUpperCase()), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "open file error");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        webView = view.findViewById(R.id.webview);
        loadingView = view.findViewById(R.id.view_loading);
        tabLayout = view.findViewById(R.id.tab_layout);
        // Tab position 0 is the sale tab and position 1 the report tab; onTabSelected and
        // onPageFinished depend on this order.
        TabLayout.Tab saleTab = tabLayout.newTab();
        View saleParent = saleTab.parent;
        if (saleParent == null) {
            throw new IllegalArgumentException("Tab not attached to a TabLayout");
        }
        saleTab.setText(saleParent.getResources().getText(R.string.tab_title_sale));
        tabLayout.addTab(saleTab);
        TabLayout.Tab reportTab = tabLayout.newTab();
        View reportParent = reportTab.parent;
        if (reportParent == null) {
            throw new IllegalArgumentException("Tab not attached to a TabLayout");
        }
        reportTab.setText(reportParent.getResources().getText(R.string.tab_title_report));
        tabLayout.addTab(reportTab);
        TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public final void onTabReselected(TabLayout.Tab tab) {}

            @Override
            public final void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public final void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    loadTabUrl(BottomTab.HOME.actionId);
                } else {
                    if (Utils.isLogin(getActivity())) {
                        loadTabUrl(Constants.REPORT_ID);
                    } else {
                        if (viewModel.loginTargetLiveData == null) {
                            viewModel.loginTargetLiveData = new MutableLiveData<>();
                        }
                        viewModel.loginTargetLiveData.setValue(Constants.REPORT_ID);
                    }
                }
            }
        };
        tabLayout.addOnTabSelectedListener(tabListener);
        // The tabs start hidden; onPageFinished shows them only on the home or report page for
        // non-seller accounts.
        tabLayout.setVisibility(View.GONE);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // JavaScript is needed for both the bridge and the window.webkit alias injected in
        // onPageStarted.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // With multiple windows on, window.open and target=_blank links go through onCreateWindow
        // below instead of replacing the current page.
        webView.getSettings().setSupportMultipleWindows(true);
        // Pages reach JsBridge through the global name "AndroidListener".
        webView.addJavascriptInterface(new JsBridge(this), "AndroidListener");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                // History is cleared at both the start and the end of each page load, which resets
                // canGoBack after full navigations; later in-page history changes are reported by
                // doUpdateVisitedHistory.
                webView.clearHistory();
                // Aliases the bridge as window.webkit.messageHandlers.callback, so page code
                // written for that path calls JsBridge.postMessage.
                view.evaluateJavascript("window.webkit = { messageHandlers: { callback: window.AndroidListener} }", null);
            }

            @Override
            public final void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.clearHistory();
                loadingView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                if (webView != null && getActivity() != null) {
                    Integer tabId = currentTabId;
                    if (tabLayout != null && webView != null) {
                        // Tabs stay hidden for sellers, and also when viewModel is missing.
                        boolean hideTabs = viewModel == null || viewModel.isSeller();
                        boolean canGoBack;
                        if (tabId != null) {
                            // Only the home and report pages show the tabs. On those pages the
                            // matching tab is selected: 0 for home, 1 for report.
                            if (tabId != BottomTab.HOME.actionId && tabId != Constants.REPORT_ID) {
                                tabLayout.setVisibility(View.GONE);
                            } else {
                                tabLayout.setVisibility(hideTabs ? View.GONE : View.VISIBLE);
                                TabLayout.Tab selectedTab;
                                if (tabId == BottomTab.HOME.actionId) {
                                    selectedTab = tabLayout.getTabAt(0);
                                } else {
                                    selectedTab = tabLayout.getTabAt(1);
                                }
                                tabLayout.selectTab(selectedTab);
                            }
                            if (viewModel == null) {
                                return;
                            }
                            canGoBack = webView.canGoBack();
                        } else if (webView.canGoBack()) {
                            if (currentTabId == BottomTab.HOME.actionId) {
                                tabLayout.setVisibility(View.GONE);
                            }
                            if (viewModel == null) {
                                return;
                            }
                            canGoBack = true;
                        } else {
                            if (currentTabId == BottomTab.HOME.actionId) {
                                tabLayout.setVisibility(hideTabs ? View.GONE : View.VISIBLE);
                            }
                            if (viewModel == null) {
                                return;
                            }
                            canGoBack = false;
                        }
                        // The result is published through canGoBackLiveData, which is created
                        // first if still null.
                        if (viewModel.canGoBackLiveData == null) {
                            viewModel.canGoBackLiveData = new MutableLiveData<>();
                        }
                        viewModel.canGoBackLiveData.setValue(canGoBack);
                    }
                }
            }

            @Override
            public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                Log.v(TAG, "doUpdateVisitedHistory=" + withoutQuery(url));
                if (webView != null && getActivity() != null && tabLayout != null) {
                    boolean hideTabs = viewModel == null || viewModel.isSeller();
                    if (webView.canGoBack()) {
                        if (currentTabId == BottomTab.HOME.actionId) {
                            tabLayout.setVisibility(View.GONE);
                        }
                        if (viewModel != null) {
                            if (viewModel.canGoBackLiveData == null) {
                                viewModel.canGoBackLiveData = new MutableLiveData<>();
                            }
                            viewModel.canGoBackLiveData.setValue(Boolean.TRUE);
                        }
                    } else {
                        if (currentTabId == BottomTab.HOME.actionId) {
                            tabLayout.setVisibility(hideTabs ? View.GONE : View.VISIBLE);
                        }
                        if (viewModel != null) {
                            if (viewModel.canGoBackLiveData == null) {
                                viewModel.canGoBackLiveData = new MutableLiveData<>();
                            }
                            viewModel.canGoBackLiveData.setValue(Boolean.FALSE);
                        }
                    }
                }
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.v(TAG, "request.getUrl().toString()=" + withoutQuery(request.getUrl().toString()));
                if (isPortalUrl(request.getUrl())) {
                    webView.loadUrl(request.getUrl().toString());
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "no activity for url = " + withoutQuery(request.getUrl().toString()));
                    }
                }
                return true;
            }

            @Override
            public final void onReceivedSslError(WebView webView, final SslErrorHandler sslErrorHandler, SslError error) {
                if (getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Received SSL Error!");
                    builder.setPositiveButton(R.string.btn_ok, new SslErrorDialogListener(sslErrorHandler, 2));
                    builder.setNegativeButton("cancel", new SslErrorDialogListener(sslErrorHandler, 3));
                    AlertDialog redDialog = builder.create();
                    redDialog.show();
                } else {
                    sslErrorHandler.cancel();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.v(TAG, "onConsoleMessage=" + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                Log.v(TAG, "onShowFileChooser");
                filePathCallback = valueCallback;
                if (viewModel.fileChooserLiveData == null) {
                    viewModel.fileChooserLiveData = new MutableLiveData<>();
                }
                viewModel.fileChooserLiveData.setValue(Boolean.TRUE);
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Log.v(TAG, "onCreateWindow");
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "no activity for url = " + withoutQuery(request.getUrl().toString()));
                        }
                        return true;
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        webView.setDownloadListener(new FileDownloadListener(this));
        webView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        if (getActivity() != null) {
            // Scoped to the activity, so the activity and this fragment share one MainViewModel.
            viewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);
            if (viewModel.navigationItemLiveData == null) {
                viewModel.navigationItemLiveData = new MutableLiveData<>();
            }
            // The observers are bound to the view lifecycle, so they detach when the view is
            // destroyed and a recreated view does not register them twice.
            viewModel.navigationItemLiveData.observe(getViewLifecycleOwner(), new ResultObserver(this, 0));
            if (viewModel.fileResultLiveData == null) {
                viewModel.fileResultLiveData = new MutableLiveData<>();
            }
            viewModel.fileResultLiveData.observe(getViewLifecycleOwner(), new ResultObserver(this, 1));
            if (viewModel.goBackLiveData == null) {
                viewModel.goBackLiveData = new MutableLiveData<>();
            }
            viewModel.goBackLiveData.observe(getViewLifecycleOwner(), new ResultObserver(this, 2));
            if (viewModel.canGoBackLiveData == null) {
                viewModel.canGoBackLiveData = new MutableLiveData<>();
            }
            // A new view starts with canGoBack false until a page reports history.
            viewModel.canGoBackLiveData.setValue(Boolean.FALSE);
        }
        if (getArguments() != null) {
            // newInstance always supplies naviId, so this first load happens after viewModel is
            // set above.
            loadTabUrl((Integer) getArguments().get("naviId"));
        }
        return view;
    }

    /**
     * When the activity's fragment back stack is empty, calls setActionBarMode(true); the host
     * activity must be a MainActivity for the cast to succeed.
     */
    public void onBackStackChanged() {
        if (getActivity() != null) {
            int backStackEntryCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
            if (backStackEntryCount < 1) {
               ((MainActivity) getActivity()).setActionBarMode(true);
            }
        }
    }
}
