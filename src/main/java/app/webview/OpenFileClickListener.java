/*
 * Dialog button handler for a file saved by the bridge. On click it dismisses the dialog and asks
 * the bridge's fragment to open the file's path with the stored MIME type; the file name is used
 * only to name the extension if no app can open it.
 */
package app.webview;

import android.content.DialogInterface;

import java.io.File;

public final class OpenFileClickListener implements DialogInterface.OnClickListener {
    public final MainWebFragment.JsBridge jsBridge;
    public final File file;
    public final String mimeType;
    public final String fileName;

    public OpenFileClickListener(MainWebFragment.JsBridge jsBridge, File file, String mimeType, String fileName) {
        this.jsBridge = jsBridge;
        this.file = file;
        this.mimeType = mimeType;
        this.fileName = fileName;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        MainWebFragment webFragment = jsBridge.webFragment;
        webFragment.openFile(webFragment.getActivity(), file.getPath(), mimeType, fileName);
    }
}
