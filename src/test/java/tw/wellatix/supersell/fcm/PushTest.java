/*
 * Robolectric tests of push messaging. They cover the messaging service turning messages into
 * notifications and new tokens into the stored token list, and MainActivity loading the link a
 * notification carries. They also check login, logout and retry calls against a MockWebServer
 * backend. Token state is read back from the PREF_NOTIFICATION_TOKEN_LIST preference as a JSON
 * array of token and register pairs. Backend calls finish asynchronously, so the tests poll with
 * Harness.waitFor and compare requests as sets. Retries are scheduled on the main looper, whose
 * clock the test moves forward by hand.
 */
package tw.wellatix.supersell.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import tw.wellatix.supersell.Harness;
import tw.wellatix.supersell.MainActivity;
import tw.wellatix.supersell.R;
import tw.wellatix.supersell.ui.Constants;
import tw.wellatix.supersell.ui.Utils;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private MockWebServer server;

    @After
    public void stopBackend() throws Exception {
        // Only the tests that start a backend set server, so the others skip the shutdown.
        if (server != null) {
            server.shutdown();
        }
    }

    private String tokens() {
        return Utils.getPreference(context, Constants.PREF_NOTIFICATION_TOKEN_LIST);
    }

    /**
     * With withNotification, the gcm.n keys make the bundle a notification message; the link data
     * key is present either way.
     */
    private static RemoteMessage message(boolean withNotification) {
        Bundle bundle = new Bundle();
        if (withNotification) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "New order");
            bundle.putString("gcm.n.body", "Order 42 is paid");
        }
        bundle.putString("link", "https://seller.portal.example/m/order/42");
        return new RemoteMessage(bundle);
    }

    @Test
    public void notificationMessagePostsOneNotificationWithItsLink() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A message without notification keys posts nothing.
        service.onMessageReceived(message(false));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        service.onMessageReceived(message(true));
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("channel", notification.getChannelId());
        assertEquals("New order", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Order 42 is paid", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification, notification.getSmallIcon().getResId());
        assertEquals(context.getColor(R.color.notification_bg), notification.color);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Tapping the notification opens MainActivity with the link as an extra.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://seller.portal.example/m/order/42", tap.getStringExtra("link"));
    }

    @Test
    public void mainActivityLoadsTheLinkItIsStartedOrBroughtBackWith() {
        Intent intent = new Intent(context, MainActivity.class).putExtra("link", "https://seller.portal.example/m/order/42");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Started with a link extra, the activity loads that URL instead of a tab page and titles
        // itself Messages.
        assertEquals("https://seller.portal.example/m/order/42", Harness.lastUrl(Harness.mainWebView(controller.get())));
        assertEquals("Messages", String.valueOf(controller.get().getSupportActionBar().getTitle()));

        // A new intent delivered to the running activity must load its link too.
        controller.newIntent(new Intent(context, MainActivity.class).putExtra("link", "https://seller.portal.example/m/order/43"));
        Harness.idle();
        assertEquals("https://seller.portal.example/m/order/43", Harness.lastUrl(Harness.mainWebView(controller.get())));
    }

    @Test
    public void newTokenIsStoredOnlyWhenLoggedIn() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // While logged out, the token is dropped and the preference stays empty.
        service.onNewToken("t1");
        assertEquals("", tokens());
        Harness.logIn("A", "R");
        // Once logged in, the token is stored as not registered.
        service.onNewToken("t2");
        assertEquals("[{\"token\":\"t2\",\"register\":false}]", tokens());
        // the same token again, in any case, is not added twice
        service.onNewToken("T2");
        assertEquals("[{\"token\":\"t2\",\"register\":false}]", tokens());
    }

    @Test
    public void loginRegistersTheNewTokenAndUnregistersTheOlderOne() throws Exception {
        // The backend answers the registration path; login posts the token with the access token
        // as a Bearer header and marks it registered once the call succeeds.
        server = Harness.backend("/notification/registration", "");
        Harness.logIn("A", "R");
        NotifyUtils.login(context, "t1");
        Harness.waitFor(() -> tokens().contains("\"register\":true"));
        RecordedRequest register = server.takeRequest();
        assertEquals("POST", register.getMethod());
        assertEquals("Bearer A", register.getHeader("Authorization"));
        assertEquals("{\"token\":\"t1\"}", register.getBody().readUtf8());

        // The second token replaces the first: t2 is posted and t1 deleted. The two calls can
        // arrive in either order, so they are compared as a set.
        NotifyUtils.login(context, "t2");
        Harness.waitFor(() -> tokens().equals("[{\"token\":\"t2\",\"register\":true}]"));
        Set<String> calls = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            RecordedRequest request = server.takeRequest();
            calls.add(request.getMethod() + " " + request.getBody().readUtf8());
        }
        assertEquals(Set.of("POST {\"token\":\"t2\"}", "DELETE {\"token\":\"t1\"}"), calls);
    }

    @Test
    public void failedRegisterIsRetriedThreeTimesTenSecondsApart() throws Exception {
        server = Harness.backend();
        Harness.logIn("A", "R");
        NotifyUtils.login(context, "t1");
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // Each failure schedules a retry ten seconds later: after 9 seconds the count is still
        // unchanged, and the tenth second sends the next request. Three retries make four requests
        // in all.
        for (int request = 1; request <= 3; request++) {
            int made = request;
            // the failure's callback has scheduled the retry
            Harness.waitFor(() -> server.getRequestCount() == made && !mainLooper.getNextScheduledTaskTime().isZero());
            mainLooper.idleFor(Duration.ofSeconds(9));
            assertEquals(request, server.getRequestCount());
            mainLooper.idleFor(Duration.ofSeconds(1));
        }
        Harness.waitFor(() -> server.getRequestCount() == 4);
        // The sleeps give a late request or callback time to show; 30 more seconds bring no fifth
        // request, and the token stays unregistered.
        Thread.sleep(300);
        mainLooper.idleFor(Duration.ofSeconds(30));
        Thread.sleep(300);
        assertEquals(4, server.getRequestCount());
        assertEquals("[{\"token\":\"t1\",\"register\":false}]", tokens());
    }

    @Test
    public void logoutUnregistersEveryTokenAndEmptiesTheList() throws Exception {
        server = Harness.backend("/notification/registration", "");
        Harness.logIn("A", "R");
        // Two registered tokens are stored before the activity starts, so logout has both to
        // remove.
        Utils.updatePreference(context, Constants.PREF_NOTIFICATION_TOKEN_LIST,
                "[{\"token\":\"t1\",\"register\":true},{\"token\":\"t2\",\"register\":true}]");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This posted notification shows that logout also clears notifications.
        notifications.notify(0, new Notification());

        Harness.post(activity, "{\"type\":\"logout\"}");
        // The list is emptied at once, but the DELETE calls arrive later, so requests are taken
        // with a timeout and those that are not DELETE are skipped.
        assertEquals("[]", tokens());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        Set<String> calls = new HashSet<>();
        while (calls.size() < 2) {
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            if (request.getMethod().equals("DELETE")) {
                assertEquals("Bearer A", request.getHeader("Authorization"));
                calls.add(request.getBody().readUtf8());
            }
        }
        assertEquals(Set.of("{\"token\":\"t1\"}", "{\"token\":\"t2\"}"), calls);
    }
}
