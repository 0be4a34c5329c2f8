// Stand-in for the LINE SDK's login activity (the SDK and LINE's sign-in service are not served
// here): no LINE login can happen, so it finishes at once with RESULT_CANCELED.
package com.linecorp.linesdk.auth.internal;

import android.app.Activity;
import android.os.Bundle;

public class LineAuthenticationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
