/*
 * Turns a Firebase Cloud Messaging data map into a system notification and checks whether a
 * message carries this app's API key. showNotification reads the fields, builds the click
 * PendingIntent, chooses a channel and priority, and may wake the screen and add action buttons.
 * It then either posts the notification at once or queues an icon or big-picture download on the
 * shared Volley queue. The big-picture path posts from its Volley callback through
 * displayNotification, which sets the small icon, vibration and light before calling notify.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import app.Storage;
import app.network.Logger;
import app.network.VolleySingleton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageRequest;
import com.google.firebase.messaging.RemoteMessage;
import com.najva.sdk.NajvaClient;
import com.najva.sdk.NajvaConfiguration;
import com.najva.sdk.R;
import com.najva.sdk.push_notification.service.NajvaNotificationIntentService;

import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper {

    /**
     * The request code is a random number below 543254, so PendingIntents for different
     * notifications and buttons are unlikely to match one another. PendingIntent matching looks at
     * both the request code and the Intent. FLAG_ONE_SHOT lets each one be sent only once.
     */
    public final PendingIntent createPendingIntent(Context context, String action, int notifId, String url, String completeUrl, String content, String uuid, String json) {
        Intent intent = NajvaNotificationIntentService.createIntent(context, action, notifId, url, completeUrl, content, uuid, json);
        return PendingIntent.getService(context, new Random().nextInt(543254), intent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * The required keys (notification_id, onclick_action, url, uuid, title, body, priority) are
     * guarded only by assert, which Android does not enforce at runtime. A missing priority or
     * body therefore fails later with NullPointerException. A missing or non-numeric
     * notification_id fails in parseInt with NumberFormatException.
     */
    public void showNotification(Context context, Map data){

        // Initialize Najva configuration
        NajvaConfiguration configuration = NajvaClient.configuration;
        // A default configuration supplies channel ids and settings when the client has not been
        // configured yet.
        if (configuration == null)
            configuration = new NajvaConfiguration();

        String notification_id = (String) data.get("notification_id");
        String url = (String) data.get("url");
        String onclick_action = (String) data.get("onclick_action");
        String content = (String) data.get("notification_content");
        String complete_url = (String) data.get("complete_url");
        String priority = (String) data.get("priority");
        String uuid = (String) data.get("uuid");

        Logger.debug("NotificationUtils", data.toString());


        int notifId;
        // A missing content becomes an empty string before it is put into the click intent.
        if (content == null)
            content = "";

        assert onclick_action != null;
        assert notification_id != null;
        assert url != null;
        assert uuid != null;

        PendingIntent pendingIntent = createPendingIntent(context, onclick_action, Integer.parseInt(notification_id), url, complete_url, content, uuid, (String) data.get("json"));


        String title = (String) data.get("title");
        String body = (String) data.get("body");
        assert title != null;
        assert body != null;
        assert priority != null;

        String channel_id;
        // "High" in any letter case selects the high-priority channel; every other value,
        // including "Low", uses the low one. On Android 8.0 and later the channel is created each
        // time, using its id as its name. Re-creating an existing channel does not change the
        // importance it already has.
        if(priority.equalsIgnoreCase("High"))
            channel_id = configuration.getHighPriorityChannel();
        else
            channel_id = configuration.getLowPriorityChannel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(channel_id, channel_id,
                    priority.equalsIgnoreCase("High") ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW));

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channel_id);
        notificationBuilder.setContentTitle(title).setContentText(body);
        notificationBuilder.setAutoCancel(true);

        // Bodies of 50 or more characters get a BigTextStyle with the title. A 49-character body
        // keeps the plain style.
        if (body.length() >= 50){
            Logger.debug("NotificationUtils", "big text");
            notificationBuilder.setContentText(body);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Unlike the channel choice, only "Low" sets low priority; any other value besides
            // "High" leaves the builder's default priority.
            if (priority.equalsIgnoreCase("High")){
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            } else if (priority.equalsIgnoreCase("Low")){
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
            }
        }

        if (pendingIntent != null) {
            notificationBuilder.setContentIntent(pendingIntent);
        }

        String lightUpScreen = (String) data.get("light_up_screen");
        // Only the string "true", in any letter case, wakes the screen, and only when it is off.
        // The full lock with ACQUIRE_CAUSES_WAKEUP turns the screen on. Both locks are acquired
        // with a 10000 ms timeout, so they release themselves after ten seconds.
        if (lightUpScreen != null && lightUpScreen.equalsIgnoreCase("true")){
            if (!((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock fullWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "najva::wakelog");
                fullWakeLock.acquire(10000);
                PowerManager.WakeLock partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "najva::wakelog");
                partialWakeLock.acquire(10000);
            }
        }

        // Buttons are added only on API 20 and above. A missing or malformed "buttons" value stops
        // at the JSONException, and buttons added before the failure stay.
        boolean buttonsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
        if (buttonsSupported){
            try {
                // String.valueOf turns a missing value into "null", which is not a JSON array, so
                // that case ends in the catch below.
                JSONArray buttons = new JSONArray(String.valueOf(data.get("buttons")));

                for (int i = 0; i < buttons.length(); i ++){
                    // Every button reuses the notification's id, while each one gets its own
                    // PendingIntent.
                    addButton(context, notificationBuilder, Integer.parseInt(notification_id), buttons.getJSONObject(i));
                }
            }catch (JSONException e){
                Logger.debug("NotificationUtils", "Notification has no buttons");
            }
        }
//            download and show
        String icon = (String) data.get("icon");
        String image = (String) data.get("image");
        // There are four paths. With no icon and no image, the notification is posted at once.
        // With an image only, loadBigPicture posts it after the download. With an icon only, or
        // both, the icon is fetched at 1200x1200 and center-cropped, and the builder is handed to
        // a listener object; when both are set, that listener also gets the image, title and body.
        // In the download paths this method returns before anything is posted.
        if (icon == null){
            if (image!= null)
                loadBigPicture(context, notificationBuilder, image, title, body, Integer.parseInt(notification_id));
            else
                displayNotification(context, notificationBuilder, Integer.parseInt(notification_id));
        }
        else if (image == null){
            notifId = Integer.parseInt(notification_id);
            ImageRequest request = new ImageRequest(
                    icon,
                    new IconListener(this, notificationBuilder, context, notifId),
                    1200, 1200,
                    ImageView.ScaleType.CENTER_CROP,
                    Bitmap.Config.ARGB_8888, new IconErrorListener(this)) ;
            VolleySingleton.getInstance(context).addToRequestQueue(request);

        }
        else {
                notifId = Integer.parseInt(notification_id);

            ImageRequest request = new ImageRequest(
                    icon,
                    new IconImageListener(this, notificationBuilder, context, image, title, body, notifId),
                    1200, 1200,
                    ImageView.ScaleType.CENTER_CROP,
                    Bitmap.Config.ARGB_8888, new IconImageErrorListener(this)) ;

            VolleySingleton.getInstance(context).addToRequestQueue(request);

        }
    }

    /**
     * Every button field is required; a missing one throws JSONException, and only that button is
     * skipped. The onclick_action code maps to an action string, for example "3" becomes
     * "open-call", and an unknown code keeps "open-app". Buttons pass null as the JSON payload.
     */
    public void addButton(Context context, NotificationCompat.Builder notificationBuilder, int notifId, JSONObject obj){
        try {

            String uuid = obj.getString("uuid");
            String url = obj.getString("url");
            String title = obj.getString("title");
            String content = obj.getString("content");
            String onclick_action = obj.getString("onclick_action");
            String complete_url = obj.getString("complete_url");

            String type;
            type = "open-app";
            switch (onclick_action) {
                case "1":
                    type = "open-app";
                    break;
                case "2":
                    type = "open-activity";
                    break;
                case "0":
                    type = "open-link";
                    break;
                case "3":
                    type = "open-call";
                    break;
                case "4":
                    type = "open-sms";
                    break;
                case "6":
                    type = "join-telegram-channel";
                    break;
                case "5":
                    type = "open-telegram-channel";
                    break;
            }

            PendingIntent pendingIntent = createPendingIntent(context, type, notifId, url, complete_url, content, uuid, null);

            NotificationCompat.Action btn = new NotificationCompat.Action(R.drawable.notif_btn_icon_default, title, pendingIntent);
            notificationBuilder.addAction(btn);

        } catch (JSONException e) {
            Logger.debug("NotificationUtils", "button signature is wrong");
        }

    }


    /**
     * The small icon is set here, just before posting, because Android rejects a notification that
     * has none. notify with an id that is already showing replaces that notification. The light
     * blinks 1000 ms on and 300 ms off.
     */
    public void displayNotification(Context context, NotificationCompat.Builder builder, int notifId) {

        NajvaConfiguration configuration = NajvaClient.configuration;
        if (configuration == null) {
            builder.setSmallIcon(R.drawable.najva_notification_icon);
        } else {
            builder.setSmallIcon(configuration.getNotificationSmallIcon());
        }

        builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        builder.setLights(Color.BLUE, 1000, 300);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assert notificationManager != null;
        notificationManager.notify(notifId, builder.build());
    }

    /**
     * The notification is posted only when a non-null bitmap arrives on Android 4.1 or later. It
     * then shows the picture in BigPictureStyle, with the body as the summary text. A null bitmap,
     * an older Android version or a failed download posts nothing; a failure is only logged.
     */
    public final void loadBigPicture(final Context context, final NotificationCompat.Builder builder, String image_url, final String title, final String body, final int notifId) {

        ImageRequest request = new ImageRequest(
                image_url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        if (bitmap != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                                        .bigPicture(bitmap)
                                        .setBigContentTitle(title)
                                        .setSummaryText(body);

                                builder.setStyle(style);
                                displayNotification(context, builder, notifId);
                            }
                        }
                    }
                },
                1200, 1200,
                ImageView.ScaleType.CENTER_CROP,
                Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                VolleyLog.wtf("%s", error.getMessage());
                // writeLog does not check enabled itself, so the check is made here before writing
                // at level "W".
                if (Logger.enabled)
                    Logger.writeLog("NotificationUtils", "Failed to load notification image", "W");
            }
        }) ;
        VolleySingleton.getInstance(context).addToRequestQueue(request);

    }

    /**
     * Returns true only when the message's api_key equals the stored key. When the static copy is
     * null or empty, the key is loaded from the "name" shared preferences and cached in
     * Storage.apiKey for later calls. If neither source has a key, or the message has none, the
     * method logs an error and returns false.
     */
    public boolean isNajvaMessage(Context context, RemoteMessage remoteMessage) {
        boolean isNajvaMessage;
        String apiKey = remoteMessage.getData().get("api_key");

        if (Storage.apiKey == null || Storage.apiKey.isEmpty()){
            Storage.apiKey = context.getSharedPreferences("name", Context.MODE_PRIVATE).getString("api_key", null);
        }
        String localApiKey = Storage.apiKey;

        if (localApiKey == null){
            Logger.error("NotificationUtils", "You must call Najva.initialize() before using isNajvaMessage method");
            isNajvaMessage = false;
        } else {
            if (apiKey == null) {
                Logger.error("NotificationUtils", "Provide api_key from message is null, contact support!");
                isNajvaMessage = false;
            } else {
                isNajvaMessage = apiKey.equals(localApiKey);
                if (!isNajvaMessage){
                    Logger.error("NotificationUtils", "Provide api_key from message is not equal to localApiKey.");
                }
            }
        }
        return isNajvaMessage;
    }
}
