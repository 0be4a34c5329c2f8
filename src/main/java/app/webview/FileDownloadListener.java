/*
 * Handles WebView download requests by taking the last slash-separated part of the URL as the file
 * name and passing the URL and name to the fragment's startDownloading.
 */
package app.webview;

import android.util.Log;
import android.webkit.DownloadListener;

public final class FileDownloadListener implements DownloadListener {

    public final MainWebFragment webFragment;

    public FileDownloadListener(final MainWebFragment fragment){
        webFragment = fragment;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        String fileName = "";
        // Trailing empty parts are dropped, so "a/b/" gives name "b", and a query stays attached,
        // as in "f.pdf?x=1"; the array is empty only for an all-slash URL, and then nothing
        // starts.
        String[] splitStr = url.split("/");
        if(splitStr.length != 0){
            fileName = splitStr[splitStr.length - 1];
            Log.v(MainWebFragment.TAG, "on downloadListener url = " + url + "; file name = " + fileName);
            webFragment.startDownloading(url, fileName);
        }
    }
}
