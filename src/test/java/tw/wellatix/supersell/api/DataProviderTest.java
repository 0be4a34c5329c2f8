/*
 * Checks that building the auth API fails with IllegalArgumentException when the auth host has a
 * path but no trailing slash.
 */
package tw.wellatix.supersell.api;

import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.wellatix.supersell.ui.Constants;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    @Test
    public void baseUrlWithAPathMustEndInASlash() {
        String host = Constants.AUTH_HOST;
        Constants.AUTH_HOST = "https://auth-gate.backend.example/v1";
        // Clearing the cached API makes getAuthAPI build it again from the changed host.
        DataProvider.mAuthAPI = null;
        try {
            assertThrows(IllegalArgumentException.class, () -> DataProvider.getInstance().getAuthAPI());
        } finally {
            // The static host is restored even if the assertion fails, so other tests keep the
            // real value.
            Constants.AUTH_HOST = host;
        }
    }
}
