/*
 * Hosts the main web page fragment, the bottom tabs and the toolbar's page buttons, and turns what
 * MainViewModel reports into screen changes. Tab clicks, page buttons, notification links, login
 * and logout all end in navigate, which sets the view model's tab index and the title. A stored
 * login starts a token refresh on create; its success posts tokenRefreshedLiveData, which triggers
 * requestType, so the type request carries the new token. Login screens are stacked in a separate
 * container on the back stack, and goBack, setActionBarMode and the canGoBack observer use the
 * back stack count to tell a login screen from the main page.
 */
package tw.wellatix.supersell;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import app.webview.LoginFragment;
import app.webview.MainWebFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tw.wellatix.supersell.api.RequestHandler;
import tw.wellatix.supersell.api.response.ResponseToken;
import tw.wellatix.supersell.api.response.ResponseType;
import tw.wellatix.supersell.fcm.NotifyUtils;
import tw.wellatix.supersell.model.BottomTab;
import tw.wellatix.supersell.model.Type;
import tw.wellatix.supersell.ui.BottomTabLayout;
import tw.wellatix.supersell.ui.Constants;
import tw.wellatix.supersell.ui.LoginWebViewFragment;
import tw.wellatix.supersell.ui.Utils;
import tw.wellatix.supersell.viewmodel.MainViewModel;

/**
 * Holds the toolbar, the main screen and the bottom tabs, and acts on what the screens report
 * through MainViewModel: navigation, login and logout, uploads and going back.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request codes that onActivityResult tells apart; the tests expect the social login
     * activities to be started with these same values, so their results land in the branch there.
     */
    private static final int RC_LINE = 123;
    private static final int RC_GOOGLE = 321;
    private static final int RC_FILE_CHOOSER = 456;
    /**
     * Toolbar page buttons: each click navigates by the button's own view id, and setActionBarMode
     * hides them all while a login screen is up.
     */
    private static final int[] PAGE_BUTTONS = {R.id.img_message, R.id.img_cart, R.id.img_mine};

    /**
     * Built in onCreate for default sign-in plus the email address; public, so code outside this
     * class can reach it.
     */
    public GoogleSignInClient mGoogleSignInClient;
    private MainViewModel mMainViewModel;
    private BottomTabLayout mBottomTabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Firebase must be initialised before onLogin asks FirebaseMessaging for a token.
        FirebaseApp.initializeApp(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mGoogleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
        // Scoped to this activity, so fragments that ask this activity's provider share the same
        // instance and its LiveData.
        mMainViewModel = new ViewModelProvider(this).get(MainViewModel.class);

        mBottomTabLayout = findViewById(R.id.tab_bottom);
        mBottomTabLayout.tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The last tab is the type switch rather than a page: with the six NORMAL tabs,
                // position 5 calls switchType and positions 0 to 4 navigate.
                if (tab.getPosition() == mBottomTabLayout.getTabCount() - 1) {
                    switchType();
                } else {
                    // Each tab's id holds the navigation action id that navigate and
                    // Utils.getTitle take.
                    navigate(tab.getId());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };
        for (int id : PAGE_BUTTONS) {
            findViewById(id).setOnClickListener(v -> {
                navigate(v.getId());
                // A page button is not a tab, so no tab icon should stay marked as selected.
                mBottomTabLayout.clearTabIcons();
            });
        }

        FragmentManager manager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the main fragment, so a new
        // one is added only when none is found; adding again would stack two in the container.
        MainWebFragment mainFragment = (MainWebFragment) manager.findFragmentById(R.id.container_main);
        if (mainFragment == null) {
            mainFragment = MainWebFragment.newInstance(BottomTab.HOME.actionId);
            manager.beginTransaction().add(R.id.container_main, mainFragment).commit();
        }
        // Lets the main fragment react whenever a login screen is pushed or popped.
        manager.addOnBackStackChangedListener(mainFragment::onBackStackChanged);
        setTitle(Utils.getTitle(this, BottomTab.HOME.actionId));

        // Any posted target opens the login choice screen; the target value itself is read later
        // by onLogin.
        mMainViewModel.loginTargetLiveData.observe(this, target -> showLogin());
        mMainViewModel.loginLiveData.observe(this, login -> {
            if (login) {
                onLogin();
            } else {
                onLogout();
            }
        });
        // The startup refresh posts this only after both new tokens are stored, so requestType
        // sends the fresh access token.
        mMainViewModel.tokenRefreshedLiveData.observe(this, refreshed -> requestType());
        mMainViewModel.canGoBackLiveData.observe(this, canGoBack -> {
            // While a login screen is stacked its toolbar mode stays; the main mode is restored
            // only with an empty back stack.
            if (manager.getBackStackEntryCount() == 0) {
                setActionBarMode(true);
            }
        });
        mMainViewModel.fileChooserLiveData.observe(this, open -> {
            // Each emission opens the system picker for any openable file; the chosen Uris come
            // back through onActivityResult.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, RC_FILE_CHOOSER);
        });

        // An unsuccessful response, a null body or a failure leaves the stored tokens untouched
        // and posts nothing, so the type is then not requested.
        if (Utils.isLogin(this)) {
            RequestHandler.getRefreshToken(this, new Callback<ResponseToken>() {
                @Override
                public void onResponse(Call<ResponseToken> call, Response<ResponseToken> response) {
                    ResponseToken token = response.body();
                    if (response.isSuccessful() && token != null) {
                        Utils.updatePreference(MainActivity.this, Constants.PREF_ACCESS_TOKEN, token.getAccessToken());
                        Utils.updatePreference(MainActivity.this, Constants.PREF_REFRESH_TOKEN, token.getRefreshToken());
                        // postValue rather than setValue, because this callback may run off the
                        // main thread.
                        mMainViewModel.tokenRefreshedLiveData.postValue(true);
                    }
                }

                @Override
                public void onFailure(Call<ResponseToken> call, Throwable t) {
                }
            });
        }
        openLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openLink(intent);
    }

    // A notification's link goes to the main page through the view model.
    private void openLink(Intent intent) {
        String link = intent.getStringExtra("link");
        // A missing or empty link extra changes nothing.
        if (!TextUtils.isEmpty(link)) {
            // The URL is set before navigate, so it is already in place when the tab index changes
            // to LINK_ID.
            mMainViewModel.bundleUrlLiveData.setValue(link);
            navigate(Constants.LINK_ID);
        }
    }

    /**
     * Shared end point of every navigation: the tab index goes to the view model and the title is
     * looked up for the same id.
     */
    private void navigate(int navigationId) {
        mMainViewModel.setTabIndex(navigationId);
        setTitle(Utils.getTitle(this, navigationId));
    }

    private void switchType() {
        // Picks the new type from the current isSeller(); the tests show ADVANCED makes isSeller()
        // false, so a seller is moved to ADVANCED. The toast reads isSeller() after the change.
        setType(mMainViewModel.isSeller() ? Type.ADVANCED : Type.NORMAL);
        Utils.showTypeToast(this, mMainViewModel.isSeller());
        navigate(BottomTab.HOME.actionId);
    }

    private void setType(Type type) {
        // The type is kept in both the view model and the tab layout, and the icons are redrawn
        // only after tabType is set so they use the new type.
        mMainViewModel.type = type;
        mBottomTabLayout.tabType = type;
        mBottomTabLayout.updateTabIcons();
    }

    private void requestType() {
        RequestHandler.getType(this, new Callback<ResponseType>() {
            @Override
            public void onResponse(Call<ResponseType> call, Response<ResponseType> response) {
                ResponseType body = response.body();
                if (response.isSuccessful() && body != null) {
                    // Case-insensitive: normal or Normal gives NORMAL, while Advanced, any other
                    // text or a null uiStyle (equalsIgnoreCase(null) is false) gives ADVANCED.
                    Type type = Type.NORMAL.name().equalsIgnoreCase(body.getUiStyle()) ? Type.NORMAL : Type.ADVANCED;
                    // Back on the main thread, since setType touches the tab views.
                    runOnUiThread(() -> setType(type));
                }
            }

            @Override
            public void onFailure(Call<ResponseType> call, Throwable t) {
            }
        });
    }

    private void showLogin() {
        // The login screen replaces whatever is in the separate container and joins the back
        // stack, so back or up pops it and a nonzero stack count marks login mode.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, LoginFragment.newInstance())
                .addToBackStack(null).commit();
    }

    private void onLogin() {
        // Pops every stacked login screen at once, however many were pushed.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Integer target = mMainViewModel.loginTargetLiveData.getValue();
        // Goes to the page that asked for login; with no recorded target, home.
        navigate(target == null ? BottomTab.HOME.actionId : target);
        // Fetches the type with the token the login just stored.
        requestType();
        // The FCM token arrives asynchronously; if getting it fails, no registration happens.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> NotifyUtils.login(this, token));
    }

    private void onLogout() {
        // The notification host needs the access token to unregister, so it goes last.
        NotifyUtils.logout(this);
        // Blanks both tokens and the user id; the tests read these back as empty after a logout.
        Utils.updatePreference(this, Constants.PREF_ACCESS_TOKEN, "");
        Utils.updatePreference(this, Constants.PREF_REFRESH_TOKEN, "");
        Utils.updatePreference(this, Constants.PREF_USER_ID, "");
        navigate(BottomTab.HOME.actionId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_FILE_CHOOSER) {
            // Stays null when the picker is cancelled or returns no data, and null is still
            // published, so observers hear of every chooser result.
            Uri[] uris = null;
            if (resultCode == RESULT_OK && data != null) {
                ClipData clip = data.getClipData();
                // Several picked files come as ClipData, so three items give an array of three
                // Uris; a single pick comes through getData instead.
                if (clip != null) {
                    uris = new Uri[clip.getItemCount()];
                    for (int i = 0; i < uris.length; i++) {
                        uris[i] = clip.getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    uris = new Uri[]{data.getData()};
                }
            }
            mMainViewModel.fileResultLiveData.setValue(uris);
        } else if ((requestCode == RC_LINE || requestCode == RC_GOOGLE) && resultCode == RESULT_OK) {
            String loginType = requestCode == RC_LINE ? "loginType=line" : "loginType=google";
            // Reuses the family login URL with only its loginType parameter swapped for line or
            // google.
            String url = Constants.URL_FAMILY_LOGIN.replace("loginType=family", loginType);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, LoginWebViewFragment.newInstance(url))
                    .addToBackStack(null).commit();
        }
    }

    // Up and back leave the login screens first, then go back in the main page's history.
    private boolean goBack() {
        FragmentManager manager = getSupportFragmentManager();
        // A stacked login screen is left first, one screen per press.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            return true;
        }
        // Boolean.TRUE.equals also treats a value that was never set as false.
        if (Boolean.TRUE.equals(mMainViewModel.canGoBackLiveData.getValue())) {
            // Asks the main page to step back in its own history through the view model.
            mMainViewModel.goBackLiveData.setValue(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        return goBack() || super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // The default back runs only with no login screen and no page history.
        if (!goBack()) {
            super.onBackPressed();
        }
    }

    /**
     * The main screen shows the page buttons, and the up arrow while its page has history; a
     * login screen shows the up arrow alone.
     */
    public void setActionBarMode(boolean main) {
        for (int id : PAGE_BUTTONS) {
            findViewById(id).setVisibility(main ? View.VISIBLE : View.GONE);
        }
        // The up arrow shows on any login screen, and on the main screen only while its page has
        // history.
        if (!main || Boolean.TRUE.equals(mMainViewModel.canGoBackLiveData.getValue())) {
            showUpButton();
        } else {
            hideUpButton();
        }
    }

    public void showUpButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void hideUpButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }
}
