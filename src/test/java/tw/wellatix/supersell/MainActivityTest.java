package tw.wellatix.supersell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tw.wellatix.supersell.ui.BottomTabLayout;
import tw.wellatix.supersell.ui.Constants;
import tw.wellatix.supersell.ui.Utils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static String lastUrl(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.container_main).findViewById(R.id.webview);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void startLoggedOutLoadsThePortalHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://seller.portal.example/m?appOsType=android&appVersion=1.13.1", lastUrl(activity));
        BottomTabLayout tabs = activity.findViewById(R.id.tab_bottom);
        assertEquals(6, tabs.getTabCount());
    }
}
