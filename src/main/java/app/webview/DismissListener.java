/*
 * Closes the dialog that owns the clicked button, whatever index the listener was built with and
 * whichever button fired.
 */
package app.webview;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {

    public final int index;

    public DismissListener(final int resId){
        index = resId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both branches dismiss, so index 0 and every other value behave the same.
        switch (index) {
            case 0:
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                break;
        }
    }
}
