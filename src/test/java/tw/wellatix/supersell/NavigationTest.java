/*
 * Robolectric tests of MainActivity's bottom tabs, toolbar icons and sale/report tab row. Each
 * click or selection is followed by idling the looper. The test then checks the URL last loaded
 * into the main WebView, the action bar title and the icon states. In normal mode the current
 * tab's icon is enabled; in advanced mode it is activated. Tab 5 switches between the modes, and
 * each mode maps the same tab to a different portal path.
 */
package tw.wellatix.supersell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.webview.LoginFragment;
import tw.wellatix.supersell.ui.BottomTabLayout;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private static final String PORTAL = "https://seller.portal.example";
    /**
     * The query carried by pages loaded while logged out: the token parameters are there but
     * empty.
     */
    private static final String NO_TOKENS = "?appOsType=android&appVersion=1.13.1&appAccessToken=&appRefreshToken=";

    private MainActivity activity;
    private BottomTabLayout tabs;
    private WebView webView;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tabs = activity.findViewById(R.id.tab_bottom);
        webView = Harness.mainWebView(activity);
    }

    private void click(int position) {
        // The click goes to the tab's own view, as a user's would, so the TabLayout's selection
        // listeners run; idling then runs the work they post.
        tabs.getTabAt(position).view.performClick();
        Harness.idle();
    }

    private ImageView icon(int position) {
        // Each tab has a custom view, and its img_item image holds the enabled and activated
        // states the tests check.
        return tabs.getTabAt(position).getCustomView().findViewById(R.id.img_item);
    }

    private String title() {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    @Test
    public void contentTabLoadsItsPageAndTitleAndLightsItsIcon() {
        // In normal mode tab 2 loads the famistore product page with the empty-token query, titles
        // it Products and enables only its own icon besides tab 5.
        click(2);
        assertEquals(PORTAL + "/famistore/middle/merchandise-mgmt" + NO_TOKENS, Harness.lastUrl(webView));
        assertEquals("Products", title());
        assertTrue(icon(2).isEnabled());
        assertTrue(icon(5).isEnabled());
        assertFalse(icon(0).isEnabled());
        assertFalse(icon(2).isActivated());
    }

    @Test
    public void switchTabFlipsTheModeAndThePages() {
        // Tab 5 loads no page of its own: it takes the view model out of seller mode, shows a
        // custom toast and loads the portal home /m without token parameters.
        click(5);
        assertFalse(Harness.mainFragment(activity).viewModel.isSeller());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.txt_toast);
        assertEquals("Switched to Advanced mode", toast.getText().toString());
        assertEquals(PORTAL + "/m?appOsType=android&appVersion=1.13.1", Harness.lastUrl(webView));
        assertTrue(icon(0).isActivated());
        assertTrue(icon(5).isActivated());
        assertFalse(icon(5).isEnabled());

        // the sale/report tabs show on the home page in ADVANCED only
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Harness.lastUrl(webView));
        View saleReport = activity.findViewById(R.id.tab_layout);
        assertEquals(View.VISIBLE, saleReport.getVisibility());

        click(2);
        // In advanced mode tab 2 loads another path for the same section and marks its icon
        // activated.
        assertEquals(PORTAL + "/middle/mall-and-merchandise-mgmt/merchandise-mgmt" + NO_TOKENS, Harness.lastUrl(webView));
        assertTrue(icon(2).isActivated());
        assertFalse(icon(0).isActivated());

        click(5);
        assertTrue(Harness.mainFragment(activity).viewModel.isSeller());
        toast = ShadowToast.getLatestToast().getView().findViewById(R.id.txt_toast);
        assertEquals("Switched to Normal mode", toast.getText().toString());
        assertTrue(icon(0).isEnabled());
        assertFalse(icon(0).isActivated());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Harness.lastUrl(webView));
        // Back in normal mode, the row hides after the next page finishes.
        assertEquals(View.GONE, saleReport.getVisibility());
        click(2);
        assertEquals(PORTAL + "/famistore/middle/merchandise-mgmt" + NO_TOKENS, Harness.lastUrl(webView));
    }

    @Test
    public void toolbarIconLoadsItsPageAndClearsTheBottomIcons() {
        // Selecting tab 3 first lights a bottom icon, so the check below proves the cart icon
        // clears it.
        click(3);
        activity.findViewById(R.id.img_cart).performClick();
        Harness.idle();
        assertEquals(PORTAL + "/shopping-cart" + NO_TOKENS, Harness.lastUrl(webView));
        assertEquals("Cart", title());
        // Tabs 0 to 4 end neither enabled nor activated, while tab 5, the mode switch, stays
        // enabled.
        for (int i = 0; i < 5; i++) {
            assertFalse(icon(i).isEnabled() || icon(i).isActivated());
        }
        assertTrue(icon(5).isEnabled());
    }

    @Test
    public void reportAsksForLoginWhenLoggedOutAndLoadsWhenLoggedIn() {
        TabLayout saleReport = activity.findViewById(R.id.tab_layout);
        // While logged out, picking the report tab opens the login screen instead and stores -998
        // as the login target.
        saleReport.selectTab(saleReport.getTabAt(1));
        assertTrue(Harness.loginScreen(activity) instanceof LoginFragment);
        assertEquals(Integer.valueOf(-998), Harness.mainFragment(activity).viewModel.loginTargetLiveData.getValue());

        // Back closes the login screen. After logging in, the test goes through tab 0 because
        // TabLayout calls onTabSelected only for a tab that is not already selected.
        activity.onBackPressed();
        Harness.logIn("a", "r");
        saleReport.selectTab(saleReport.getTabAt(0));
        saleReport.selectTab(saleReport.getTabAt(1));
        // The report URL now carries the stored access and refresh tokens.
        assertEquals(PORTAL + "/middle/report?appOsType=android&appVersion=1.13.1&appAccessToken=a&appRefreshToken=r",
                Harness.lastUrl(webView));
    }
}
