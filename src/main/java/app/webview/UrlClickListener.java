/*
 * Opens one of three Constants URLs with an ACTION_VIEW intent started from the given
 * LoginFragment. Index 0 and 1 select the first two URLs, and any other index selects the third.
 */
package app.webview;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import tw.wellatix.supersell.ui.Constants;

public final class UrlClickListener implements View.OnClickListener{

    public final int index;
    public final LoginFragment fragment;

    public UrlClickListener(final LoginFragment fragment, final int resId){
        index = resId;
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View view){
        switch (index) {
            case 0:
                // The link goes to whichever installed app handles it; if none can, startActivity
                // throws ActivityNotFoundException.
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.URL_PRIVACY_POLICY)));
                break;
            case 1:
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.URL_TERM_OF_USE)));
                break;
            default:
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.URL_QA)));
                break;
        }
    }
}
