/*
 * Checks MainActivity's first screen under Robolectric in both login states. Logged out, the main
 * web view loads the portal home with the app's OS and version parameters, and the bottom bar
 * holds the NORMAL tab set: six tabs with the type switch last, only the switch's icon enabled at
 * first, and a label under each icon. Logged in with stored tokens, the main page loads the
 * seller's middle page with both tokens in its query.
 */
package tw.wellatix.supersell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockWebServer;
import tw.wellatix.supersell.model.BottomTab;
import tw.wellatix.supersell.ui.BottomTabLayout;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheHomePageWithTheNormalTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://seller.portal.example/m?appOsType=android&appVersion=1.13.1",
                Harness.lastUrl(Harness.mainWebView(activity)));
        BottomTabLayout tabs = activity.findViewById(R.id.tab_bottom);
        // The tab count follows BottomTab.initTabs for whatever type the layout starts with.
        assertEquals(BottomTab.initTabs(tabs.tabType).size(), tabs.getTabCount());
        assertEquals(6, tabs.getTabCount());
        // Position 5, the last, is the one MainActivity's tab listener treats as the type switch.
        assertEquals(BottomTab.TYPE_NORMAL.actionId, tabs.getTabAt(5).getId());
        // at first only the switch's icon is lit, in NORMAL's enabled state
        View home = tabs.getTabAt(0).getCustomView().findViewById(R.id.img_item);
        assertFalse(home.isEnabled() || home.isActivated());
        assertTrue(tabs.getTabAt(5).getCustomView().findViewById(R.id.img_item).isEnabled());
        // each tab shows its label under the icon
        TextView label = tabs.getTabAt(0).getCustomView().findViewById(android.R.id.text1);
        assertEquals("Home", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
    }

    @Test
    public void startsLoggedInOnTheSellerHomeWithTheTokens() throws Exception {
        // With no paths served, the startup refresh gets 500, so the URL is built from the stored
        // tokens.
        MockWebServer server = Harness.backend();
        Harness.logIn("access1", "refresh1");
        // The URL is checked right after setup, without waiting for any backend answer.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://seller.portal.example/famistore/middle?appOsType=android&appVersion=1.13.1"
                + "&appAccessToken=access1&appRefreshToken=refresh1", Harness.lastUrl(Harness.mainWebView(activity)));
        server.shutdown();
    }
}
