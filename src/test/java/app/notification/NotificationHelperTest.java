/*
 * Calls NotificationHelper.showNotification with message maps and reads back what Robolectric's
 * notification manager received. It covers channel, priority and style by priority and body
 * length, dropping of malformed buttons, icon and picture downloads from a local server, logged
 * failures, wake locks, and api key matching. Downloads arrive through Volley and are awaited on
 * the main looper. Logging goes to a temporary folder.
 */
package app.notification;

import static app.TestSupport.await;
import static app.TestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;

import app.Storage;
import app.TestSupport;
import app.network.Logger;

import com.google.firebase.messaging.RemoteMessage;
import com.najva.sdk.Najva;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    private final NotificationHelper helper = new NotificationHelper();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The picture is the library's own icon; any other path is not found.
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/najva_notification_icon.png").toPath());
        server = TestSupport.serve(exchange -> {
            // Any path ending in .png gets the icon bytes with status 200, and "/missing" gets
            // 404, which Volley reports as an error.
            boolean found = exchange.getRequestURI().getPath().endsWith(".png");
            byte[] body = found ? png : "not found".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Log entries land in the temporary folder, where logs() reads them to find the failure
        // messages.
        Logger.logDirectory = folder.getRoot().getPath();
        Logger.logFilePath = new File(folder.getRoot(), "counter").getPath();
    }

    @After
    public void tearDown() {
        server.stop(0);
        Logger.logDirectory = null;
        Storage.apiKey = null;
    }

    /**
     * The service test reuses this button, and tapping it there dials tel:5550100, so its
     * onclick_action "3" must keep leading to a call.
     */
    public static final String CALL_BUTTON = "{\"uuid\":\"b1\",\"url\":\"5550100\",\"title\":\"Call\",\"content\":\"c\",\"onclick_action\":\"3\",\"complete_url\":\"\"}";

    /**
     * It is public so the service test can post the same messages. The id also goes into uuid and
     * title, so "Title 7" belongs to id 7.
     */
    public static Map<String, String> message(int id, String priority, String body) {
        Map<String, String> data = new HashMap<>();
        data.put("notification_id", String.valueOf(id));
        data.put("onclick_action", "open-link");
        data.put("url", "https://example.org/news");
        data.put("uuid", "u-" + id);
        data.put("title", "Title " + id);
        data.put("body", body);
        data.put("priority", priority);
        return data;
    }

    private static RemoteMessage remote(String apiKey) {
        // The api_key data entry, left out when apiKey is null, is what isNajvaMessage compares.
        RemoteMessage.Builder builder = new RemoteMessage.Builder("app@push");
        if (apiKey != null) {
            builder.addData("api_key", apiKey);
        }
        return builder.build();
    }

    @Test
    public void isNajvaMessageMatchesTheInitializedKey() {
        // No key has been stored yet, so even a matching key is rejected.
        assertFalse(helper.isNajvaMessage(context, remote("key")));

        Najva.initialize(context, "key");
        assertTrue(helper.isNajvaMessage(context, remote("key")));
        assertFalse(helper.isNajvaMessage(context, remote("other")));
        assertFalse(helper.isNajvaMessage(context, remote(null)));

        // A new process has only the key that initialize kept in the preferences.
        Storage.apiKey = null;
        assertTrue(helper.isNajvaMessage(context, remote("key")));
    }

    @Test
    public void highPriorityMessageWithoutButtonsPosts() {
        helper.showNotification(context, message(7, "High", "Short body"));

        Notification posted = notifications.getNotification(7);
        assertEquals("Title 7", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Short body", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("najva_high_priority", posted.getChannelId());
        // The channel's importance is read from the manager, which shows that the helper created
        // it to match the priority.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("najva_high_priority").getImportance());
        assertEquals(Notification.PRIORITY_HIGH, posted.priority);
        // A short body gets no style, while the 50-character body in the next test gets
        // BigTextStyle.
        assertNull(posted.extras.getString(Notification.EXTRA_TEMPLATE));
        // A content intent is set even without buttons, and actions stays null when there are
        // none.
        assertNotNull(posted.contentIntent);
        assertNull(posted.actions);
    }

    @Test
    public void lowPriorityLongMessageGetsBigTextAndWellFormedButtons() {
        // "Fifty characters: " is 18 characters; adding 32 x's makes the body exactly 50 long.
        Map<String, String> data = message(8, "Low", "Fifty characters: " + "x".repeat(32));
        // Unlike the others, the middle button has no complete_url and an onclick_action of "0".
        // It is the one left out, leaving two actions in their given order, the second retitled
        // Open.
        data.put("buttons", "[" + CALL_BUTTON + ",{\"uuid\":\"b2\",\"url\":\"x\",\"title\":\"Broken\",\"content\":\"c\",\"onclick_action\":\"0\"},"
                + CALL_BUTTON.replace("Call", "Open") + "]");
        helper.showNotification(context, data);

        Notification posted = notifications.getNotification(8);
        assertEquals("najva_low_priority", posted.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("najva_low_priority").getImportance());
        assertEquals(Notification.PRIORITY_LOW, posted.priority);
        assertEquals("android.app.Notification$BigTextStyle", posted.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(2, posted.actions.length);
        assertEquals("Call", posted.actions[0].title.toString());
        assertEquals("Open", posted.actions[1].title.toString());
    }

    /**
     * Shows a message whose icon and image are these paths on the server, where not null.
     */
    private void showWithDownloads(int id, String icon, String image) {
        // Every download message is high priority with the body "downloads"; only the icon and
        // image urls differ.
        Map<String, String> data = message(id, "High", "downloads");
        if (icon != null) {
            data.put("icon", url(server, icon));
        }
        if (image != null) {
            data.put("image", url(server, image));
        }
        helper.showNotification(context, data);
    }

    @Test
    public void downloadedIconAndPictureArePosted() throws Exception {
        showWithDownloads(1, "/icon.png", null);
        showWithDownloads(2, null, "/image.png");
        showWithDownloads(3, "/icon.png", "/image.png");

        // Each notification posts only after its downloads arrive, so the wait runs the looper
        // until all three are in, for up to 20 seconds.
        assertTrue(await(() -> notifications.size() == 3, 20));
        // An icon alone gives a large icon and no picture, and an image alone gives a picture and
        // no large icon. Both together give both, through the icon-then-picture chain.
        assertNotNull(notifications.getNotification(1).getLargeIcon());
        assertFalse(hasBigPicture(notifications.getNotification(1)));
        assertNull(notifications.getNotification(2).getLargeIcon());
        assertTrue(hasBigPicture(notifications.getNotification(2)));
        assertNotNull(notifications.getNotification(3).getLargeIcon());
        assertTrue(hasBigPicture(notifications.getNotification(3)));
    }

    private static boolean hasBigPicture(Notification notification) {
        // Either extra counts, because the picture may be kept as a bitmap or as an icon.
        return "android.app.Notification$BigPictureStyle".equals(notification.extras.getString(Notification.EXTRA_TEMPLATE))
                && (notification.extras.get(Notification.EXTRA_PICTURE) != null || notification.extras.get(Notification.EXTRA_PICTURE_ICON) != null);
    }

    @Test
    public void failedDownloadsPostNothingAndLog() throws Exception {
        // Three failures: a missing icon, a missing picture, and a missing icon before a present
        // picture. Each one stops its chain, so nothing is posted.
        showWithDownloads(1, "/missing", null);
        showWithDownloads(2, null, "/missing");
        showWithDownloads(3, "/missing", "/image.png");

        // A limit of -1 keeps trailing empty pieces, so three pieces means exactly two icon
        // failures, those of notifications 1 and 3.
        assertTrue(await(() -> logs().split("Failed to load notification icon", -1).length == 3
                && logs().contains("Failed to load notification image"), 20));
        // This is checked only after the logs appear, by which time every download has failed and
        // been handled.
        assertEquals(0, notifications.size());
    }

    private String logs() {
        StringBuilder all = new StringBuilder();
        // Only .log files are read; the counter file sits in the same folder.
        for (File entry : folder.getRoot().listFiles((dir, name) -> name.endsWith(".log"))) {
            // An entry still being written may fail to read; the wait retries it on its next pass.
            try {
                all.append(new String(Files.readAllBytes(entry.toPath())));
            } catch (Exception ignored) {
            }
        }
        return all.toString();
    }

    @Test
    public void lightUpScreenTakesWakeLocksOnlyWhileTheScreenIsOff() {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        Map<String, String> data = message(4, "High", "wake");
        data.put("light_up_screen", "true");
        helper.showNotification(context, data);
        // The screen counts as on at first, so this first show takes no wake lock.
        assertNull(ShadowPowerManager.getLatestWakeLock());

        // With the screen reported off, the same message must take a wake lock and hold it.
        shadowOf(power).setIsInteractive(false);
        helper.showNotification(context, data);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
