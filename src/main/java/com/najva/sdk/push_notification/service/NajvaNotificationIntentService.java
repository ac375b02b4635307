/*
 * Builds and handles the intent that a notification tap or button sends. createIntent packs the
 * action, notification id, url and payload as extras. onHandleIntent, on the IntentService's
 * worker thread, cancels that id, maps the action to a view, dial, SMS or activity intent, and
 * starts it in a new task.
 */
package com.najva.sdk.push_notification.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Started by a tapped notification or button: cancels the notification and opens what its action
 * names.
 */
public class NajvaNotificationIntentService extends IntentService {

    public NajvaNotificationIntentService() {
        super("NajvaNotificationIntentService");
    }

    /**
     * The extra names here are the ones onHandleIntent reads back, so renaming a key on one side
     * breaks the other.
     */
    public static Intent createIntent(Context context, String action, int notifId, String url, String completeUrl, String content, String uuid, String json) {
        return new Intent(context, NajvaNotificationIntentService.class)
                .putExtra("action", action)
                .putExtra("notification_id", notifId)
                .putExtra("url", url)
                .putExtra("complete_url", completeUrl)
                .putExtra("notification_content", content)
                .putExtra("uuid", uuid)
                .putExtra("json", json);
    }

    /**
     * Links and Telegram channels view the url, a call or an SMS takes it as the number, and
     * "open-activity" takes it as the class name of the app's activity. Any other action opens the
     * app's launch activity. The app or activity gets the content and json as extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(intent.getIntExtra("notification_id", 0));
        String url = intent.getStringExtra("url");
        Intent target;
        // String.valueOf turns a missing action into the text "null", which falls to the default
        // branch instead of throwing in the switch.
        switch (String.valueOf(intent.getStringExtra("action"))) {
            case "open-link":
            case "open-telegram-channel":
            case "join-telegram-channel":
                target = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                break;
            case "open-call":
                // fromParts uses url as the scheme-specific part, so 5550100 becomes tel:5550100.
                target = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", url, null));
                break;
            case "open-sms":
                target = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", url, null));
                break;
            case "open-activity":
                // Here url must be a fully qualified activity class name; passing this context
                // supplies the app's own package.
                target = new Intent().setClassName(this, url);
                break;
            default:
                target = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (target == null) {
            return;
        }
        // Only explicit intents, meaning the app's own activities, get the content and json
        // extras; view, dial and SMS intents have no component.
        if (target.getComponent() != null) {
            target.putExtra("notification_content", intent.getStringExtra("notification_content"))
                    .putExtra("json", intent.getStringExtra("json"));
        }
        // A service is not an activity, so startActivity from it needs FLAG_ACTIVITY_NEW_TASK.
        startActivity(target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
