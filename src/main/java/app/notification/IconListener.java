/*
 * Volley success listener for an icon download when no picture follows. It keeps the helper,
 * builder, context and notification id it was given, and when the bitmap arrives it adds it to the
 * builder and has the helper post under that id. The fields are protected so that
 * IconImageListener reuses them.
 */
package app.notification;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.android.volley.Response;

/**
 * Sets the downloaded icon as the notification's large icon and posts it.
 */
public class IconListener implements Response.Listener<Bitmap> {
    protected final NotificationHelper helper;
    protected final NotificationCompat.Builder builder;
    protected final Context context;
    protected final int notifId;

    public IconListener(NotificationHelper helper, NotificationCompat.Builder builder, Context context, int notifId) {
        this.helper = helper;
        this.builder = builder;
        this.context = context;
        this.notifId = notifId;
    }

    @Override
    public void onResponse(Bitmap icon) {
        builder.setLargeIcon(icon);
        helper.displayNotification(context, builder, notifId);
    }
}
