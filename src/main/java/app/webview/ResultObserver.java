/*
 * LiveData observer for MainWebFragment, where index picks the action. 0 loads the tab at the
 * given int, 1 hands URIs to the pending filePathCallback, and any other index steps the WebView
 * back. Each value's type must match its index or the cast fails.
 */
package app.webview;

import android.net.Uri;

import androidx.lifecycle.Observer;

public final class ResultObserver implements Observer{

    public final int index;
    public final MainWebFragment fragment;

    public ResultObserver(final MainWebFragment fragment, final int resId){
        index = resId;
        this.fragment = fragment;
    }

    @Override
    public void onChanged(final Object valObj){
        switch (index) {
            case 0:
                final int index = (int) valObj;
                fragment.loadTabUrl(index);
                break;
            case 1:
                Uri[] result = (Uri[]) valObj;
                // The callback is cleared after one delivery, so it answers only one request; a
                // null array is still passed on.
                if (fragment.filePathCallback != null) {
                    fragment.filePathCallback.onReceiveValue(result);
                    fragment.filePathCallback = null;
                }
                break;
            default:
                // Any non-null Boolean, true or false, triggers goBack; only null is skipped.
                Boolean bo = (Boolean) valObj;
                if (bo != null) {
                    if (fragment.webView != null) {
                        fragment.webView.goBack();
                    }
                }
                break;
        }


    }

}
