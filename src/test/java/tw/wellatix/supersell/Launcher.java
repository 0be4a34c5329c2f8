/*
 * Builds MainActivity through create, start and resume, then prints the URL the main web view was
 * asked to load, the toolbar title, and each bottom tab as a BottomTab with its description text.
 * It then draws the window's decor view into a bitmap and writes it as a PNG under target. NATIVE
 * graphics mode makes Robolectric paint real pixels, and the fixed qualifiers keep the screen at
 * 360 by 640 dp at xhdpi, so each run gives an image of the same size.
 */
package tw.wellatix.supersell;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import tw.wellatix.supersell.model.BottomTab;
import tw.wellatix.supersell.ui.BottomTabLayout;

/**
 * Starts the app under Robolectric and shows its main screen: not a test, kept out of the test run
 * (README: mvn -B test -Dtest=Launcher).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("Web view asked for: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Toolbar title: '" + activity.getSupportActionBar().getTitle() + "'");
        BottomTabLayout tabs = activity.findViewById(R.id.tab_bottom);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The tab's id is its action id, mapped back to its BottomTab.
            BottomTab tab = BottomTab.getBottomTabByActionId(tabs.getTabAt(i).getId());
            System.out.println("Bottom tab " + i + ": " + tab + " (" + activity.getString(tab.descId) + ")");
        }
        View root = activity.getWindow().getDecorView();
        // At xhdpi one dp is two pixels, so a 360 by 640 dp screen is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
