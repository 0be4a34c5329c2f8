/*
 * Checks DebugUtils.getResourceName under Robolectric for three ids: -1 gives UNKNOWN, 123, which
 * names no resource, gives the number after a question mark, and a real id gives its entry name
 * alone.
 */
package app.constraint;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.wellatix.supersell.R;

@RunWith(RobolectricTestRunner.class)
public class DebugUtilsTest {

    @Test
    public void namesResourcesAndMarksUnknownOnes() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("UNKNOWN", DebugUtils.getResourceName(context, -1));
        assertEquals("?123", DebugUtils.getResourceName(context, 123));
        assertEquals("webview", DebugUtils.getResourceName(context, R.id.webview));
    }
}
