/*
 * Checks the tap service end to end. A posted notification's content and button intents start the
 * service, which must cancel the notification and open the right intent, and intents made with
 * createIntent cover every action. Each opened intent is checked for its action, data, component,
 * extras and the new-task flag.
 */
package com.najva.sdk.push_notification.service;

import static app.TestSupport.runService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import app.notification.NotificationHelper;
import app.notification.NotificationHelperTest;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NajvaNotificationIntentServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Runs the service that a tap started, as Android would, and gives the intent it started.
     */
    private Intent runTappedService() throws Exception {
        // In Robolectric, sending the pending intent only records a service start. This takes that
        // start and checks it targets the tap service before running it.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(NajvaNotificationIntentService.class.getName(), started.getComponent().getClassName());
        return runService(context, started);
    }

    @Test
    public void tappedNotificationAndButtonAreCancelledAndOpened() throws Exception {
        Map<String, String> data = NotificationHelperTest.message(5, "High", "Body");
        data.put("buttons", "[" + NotificationHelperTest.CALL_BUTTON + "]");
        new NotificationHelper().showNotification(context, data);
        Notification posted = notifications.getNotification(5);

        // send fires the pending intent that showNotification set, just as a tap would.
        posted.contentIntent.send();
        Intent opened = runTappedService();
        assertNull(notifications.getNotification(5));
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The open-link action and url from NotificationHelperTest.message give a view intent for
        // that url.
        assertEquals("https://example.org/news", opened.getDataString());

        // The button's own call action and url 5550100 are used, not the notification's link.
        posted.actions[0].actionIntent.send();
        opened = runTappedService();
        assertEquals(Intent.ACTION_DIAL, opened.getAction());
        assertEquals("tel:5550100", opened.getDataString());
    }

    private Intent open(String action, String url) throws Exception {
        // Notification id 1 names nothing posted; the content and json extras are what the
        // app-opening tests look for.
        Intent opened = runService(context, NajvaNotificationIntentService.createIntent(context, action, 1, url, "", "content", "u", "{\"k\":1}"));
        assertNotNull(action, opened);
        // Masking with NEW_TASK checks that this bit is set, whatever other flags are present; the
        // action doubles as the failure message.
        assertEquals(action, Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        return opened;
    }

    @Test
    public void linksCallsAndMessagesOpenTheUrl() throws Exception {
        for (String action : new String[] {"open-link", "open-telegram-channel", "join-telegram-channel"}) {
            Intent opened = open(action, "https://t.me/channel");
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse("https://t.me/channel"), opened.getData());
        }
        Intent call = open("open-call", "+985550100");
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
        assertEquals("+985550100", call.getData().getSchemeSpecificPart());
        Intent sms = open("open-sms", "5550100");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5550100", sms.getDataString());
    }

    @Test
    public void appActionsOpenTheAppWithTheContent() throws Exception {
        // A launcher activity is registered so that getLaunchIntentForPackage finds one. Without
        // it the service returns without starting anything.
        ComponentName launcher = new ComponentName(context, "com.najva.sdk.MainActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // "open-app" and an unknown action both fall to the default branch, which opens the
        // launcher activity with the extras.
        for (String action : new String[] {"open-app", "unknown"}) {
            Intent opened = open(action, "");
            assertEquals(launcher, opened.getComponent());
            assertEquals("content", opened.getStringExtra("notification_content"));
            assertEquals("{\"k\":1}", opened.getStringExtra("json"));
        }
        // The url is a class name here; only the started intent is checked, so the activity is not
        // registered.
        Intent activity = open("open-activity", "com.najva.sdk.OfferActivity");
        assertEquals(new ComponentName(context, "com.najva.sdk.OfferActivity"), activity.getComponent());
        assertEquals("content", activity.getStringExtra("notification_content"));
    }
}
