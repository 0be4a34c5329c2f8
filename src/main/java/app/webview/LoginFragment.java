/*
 * Builds the sign-in screen, where three buttons start LINE login, Google sign-in or a web login
 * page, and three views open URLs from Constants through UrlClickListener. LINE and Google results
 * go to the hosting MainActivity through startActivityForResult with request codes 123 and 321, so
 * that activity must handle those codes. The fragment expects to be attached to MainActivity and
 * hides its action bar each time the view is created.
 */
package app.webview;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.linecorp.linesdk.auth.LineAuthenticationConfig;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.internal.LineAuthenticationActivity;

import java.util.Arrays;
import java.util.concurrent.Executors;

import tw.wellatix.supersell.MainActivity;
import tw.wellatix.supersell.R;
import tw.wellatix.supersell.ui.Constants;
import tw.wellatix.supersell.ui.LoginWebViewFragment;

public class LoginFragment extends Fragment{

    public static final int RC_SIGN_IN = 0x1;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them after a
     * configuration change or process restart.
     */
    public LoginFragment(){

    }

    public static LoginFragment newInstance(){
        return new LoginFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_login, container, false);

        // Builds the LINE authentication params and config, then launches the SDK login activity.
        // The result reaches MainActivity, not this fragment, because the activity starts it.
        view.findViewById(R.id.line).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                LineAuthenticationParams.b_2 paramsBuilder = new LineAuthenticationParams.b_2();
                // The parameter list holds exactly one entry.
                paramsBuilder.a = Arrays.asList(new i1.d[]{i1.d.c});
                LineAuthenticationParams params = new LineAuthenticationParams(paramsBuilder);
                LineAuthenticationConfig.b_2 configBuilder = new LineAuthenticationConfig.b_2(activity, "YOUR_LINE_CHANNEL_ID");
                LineAuthenticationConfig config = new LineAuthenticationConfig(configBuilder);
                // one-time background initialization before the first login
                if (!m1.c_2.b) {
                    // The flag is set before the task is queued, and clicks arrive on the main
                    // thread, so repeated clicks queue the task at most once.
                    m1.c_2.b = true;
                    // execute returns at once, so login starts without waiting for this task to
                    // finish.
                    Executors.newSingleThreadExecutor().execute(new m1.c_2.a_2(activity.getApplicationContext()));
                }
                Intent intent = new Intent(activity, LineAuthenticationActivity.class);
                // These extra keys must match the names the login activity reads back.
                intent.putExtra("authentication_config", config);
                intent.putExtra("authentication_params", params);
                activity.startActivityForResult(intent, 123);
            }
        });


        view.findViewById(R.id.google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                // Uses the sign-in client held by MainActivity, and the result comes back to the
                // activity with request code 321.
                activity.startActivityForResult(activity.mGoogleSignInClient.getSignInIntent(), 321);
            }
        });


        view.findViewById(R.id.wellatix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the content of R.id.container for a WebView login page and records the
                // swap on the back stack, so Back returns to this screen.
                FragmentManager manager = ((MainActivity) getActivity()).getSupportFragmentManager();
                final Fragment fragment = LoginWebViewFragment.newInstance(Constants.URL_FAMILY_LOGIN);
                manager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
            }
        });

        ((TextView) view.findViewById(R.id.license_2)).setOnClickListener(new UrlClickListener(this, 0));

        ((TextView) view.findViewById(R.id.license_4)).setOnClickListener(new UrlClickListener(this, 1));

        ((ImageView) view.findViewById(R.id.img_qa)).setOnClickListener(new UrlClickListener(this, 2));

        // Runs on every view creation, so the action bar is off whenever this screen shows; the
        // cast requires the host to be MainActivity.
        final MainActivity activity = (MainActivity) getActivity();
        activity.setActionBarMode(false);

        return view;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }

}
