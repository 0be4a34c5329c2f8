/*
 * Runs one of three actions from the JavaScript bridge on the UI thread, where LiveData values can
 * be set with setValue. Action 0 clears the web view's history, cache and form data, then posts a
 * logged-out state. Action 1 asks for login with the home tab as the target. Any other value
 * announces that the tokens were refreshed. Each branch creates its LiveData first if the field is
 * still null, so writing never fails on a fresh view model.
 */
package app.webview;

import androidx.lifecycle.MutableLiveData;

import tw.wellatix.supersell.model.BottomTab;
import tw.wellatix.supersell.viewmodel.MainViewModel;

public final class JsActionRunnable implements Runnable {
    public final int actionType;
    public final MainWebFragment.JsBridge jsBridge;

    public JsActionRunnable(MainWebFragment.JsBridge jsBridge, int actionType) {
        this.actionType = actionType;
        this.jsBridge = jsBridge;
    }

    @Override
    public final void run() {
        // JsBridge.postMessage passes 0 for "logout", 1 for "request-login" and 2 for
        // "refresh-token"; any other number falls into the default branch.
        switch (this.actionType) {
            case 0 : {
                MainWebFragment webFragment = jsBridge.webFragment;
                webFragment.webView.clearHistory();
                webFragment.webView.clearCache(true);
                webFragment.webView.clearFormData();
                MainViewModel viewModel = webFragment.viewModel;
                if (viewModel.loginLiveData == null) {
                    viewModel.loginLiveData = new MutableLiveData<>();
                }
                // FALSE is posted only after history, cache and form data are wiped, so observers
                // reacting to the logout see an emptied web view.
                viewModel.loginLiveData.setValue(Boolean.FALSE);
                break;
            }
            case 1 : {
                MainViewModel viewModel = jsBridge.webFragment.viewModel;
                if (viewModel.loginTargetLiveData == null) {
                    viewModel.loginTargetLiveData = new MutableLiveData<>();
                }
                viewModel.loginTargetLiveData.setValue(BottomTab.HOME.actionId);
                break;
            }
            default : {
                MainViewModel viewModel = jsBridge.webFragment.viewModel;
                if (viewModel.tokenRefreshedLiveData == null) {
                    viewModel.tokenRefreshedLiveData = new MutableLiveData<>();
                }
                viewModel.tokenRefreshedLiveData.setValue(Boolean.TRUE);
                break;
            }
        }
    }
}
