/*
 * Dialog button listener for the SSL error prompt that cancels the pending load through the stored
 * SslErrorHandler.
 */
package app.webview;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

public final class SslErrorDialogListener implements DialogInterface.OnClickListener {

    public final SslErrorHandler handler;
    public final int index;

    public SslErrorDialogListener(final SslErrorHandler sslErrorHandler, final int resId){
        index = resId;
        handler = sslErrorHandler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every case calls cancel, so no index makes the page with the certificate error load;
        // index only selects a branch.
        switch (index) {
            case 0:
                handler.cancel();//注意：证书有误，不继续加载
                break;
            case 1:
                handler.cancel();//注意：终止加载
                break;
            case 2:
                handler.cancel();
                break;
            default:
                handler.cancel();
                break;
        }
    }
}
