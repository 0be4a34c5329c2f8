package app.webview;

import prefs.AppConstants;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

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
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.URL_0)));
                break;
            case 1:
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.URL_1)));
                break;
            default:
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.URL_2)));
                break;
        }
    }
}
