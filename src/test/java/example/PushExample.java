/*
 * Simulates one push delivery end to end: the string fields of a JSON file become the data of a
 * RemoteMessage, which NotificationHelper first accepts or rejects and then turns into a posted
 * notification. The run then finds that notification in Robolectric's shadow NotificationManager
 * by the message's notification_id and prints its title, text, style, images and button labels.
 * Finally it sends either the content intent or one button's intent and hands the service that
 * this started to TestSupport.runService.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.TestSupport;
import app.notification.NotificationHelper;

import com.google.firebase.messaging.RemoteMessage;
import com.najva.sdk.Najva;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Plays the host app under Robolectric: initializes the library with a key, hands it one push
 * message read from a JSON file, prints the posted notification, taps it and prints what opened.
 * mvn -q test -Dtest=PushExample -Dapi.key=KEY -Dmessage=example/message.json [-Dtap=N]
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Najva.initialize(context, System.getProperty("api.key"));

        // A data message carries strings only.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("message", "example/message.json")))));
        RemoteMessage.Builder builder = new RemoteMessage.Builder("host@push");
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (json.get(key) instanceof String) {
                builder.addData(key, json.getString(key));
            }
        }
        RemoteMessage message = builder.build();

        NotificationHelper helper = new NotificationHelper();
        // A rejected message ends the run before anything is posted.
        if (!helper.isNajvaMessage(context, message)) {
            System.out.println("The message is not for this app.");
            return;
        }
        helper.showNotification(context, message.getData());
        // The id must be a decimal string that fits in an int, or parseInt throws
        // NumberFormatException.
        int id = Integer.parseInt(message.getData().get("notification_id"));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Posting is polled through TestSupport.await rather than read once; a false result ends
        // the run with a message instead of failing the test.
        if (!TestSupport.await(() -> notifications.getNotification(id) != null, 20)) {
            System.out.println("No notification was posted in 20 seconds.");
            return;
        }

        Notification posted = notifications.getNotification(id);
        List<String> actions = new ArrayList<>();
        // The null check in the loop condition lets a notification without buttons print "[]".
        for (int i = 0; posted.actions != null && i < posted.actions.length; i++) {
            actions.add(posted.actions[i].title.toString());
        }
        System.out.println("Posted notification " + id + " on channel " + posted.getChannelId());
        System.out.println("  title: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("  text: " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        // A notification without a template extra prints "none".
        System.out.println("  style: " + posted.extras.getString(Notification.EXTRA_TEMPLATE, "none"));
        System.out.println("  large icon: " + (posted.getLargeIcon() != null ? "yes" : "no"));
        // A big picture can be stored as a bitmap or as an icon extra, and either one counts.
        System.out.println("  big picture: " + (posted.extras.get(Notification.EXTRA_PICTURE) != null
                || posted.extras.get(Notification.EXTRA_PICTURE_ICON) != null ? "yes" : "no"));
        System.out.println("  actions: " + actions);

        String tap = System.getProperty("tap");
        // tap is a zero-based button index, so -Dtap=1 sends the second button's intent; an index
        // past the last button throws.
        PendingIntent tapped = tap == null ? posted.contentIntent : posted.actions[Integer.parseInt(tap)].actionIntent;
        tapped.send();
        // The sent intent is expected to start a service, and the oldest start recorded by the
        // shadow context is the one that runs.
        Intent opened = TestSupport.runService(context, shadowOf(context).getNextStartedService());
        System.out.println((tap == null ? "Tapped the notification" : "Tapped button " + tap)
                + "; the service started: " + opened.getAction() + " " + opened.toUri(0));
    }
}
