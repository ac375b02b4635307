/*
 * Carries the picture url, title, body and id through the icon download to
 * NotificationHelper.loadBigPicture. It hands on the same builder that now holds the icon, so the
 * picture step adds to it rather than starting again.
 */
package app.notification;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

/**
 * Sets the downloaded icon as the large icon, then fetches the picture, whose arrival posts the
 * notification.
 */
public class IconImageListener extends IconListener {
    private final String imageUrl;
    private final String title;
    private final String body;

    public IconImageListener(NotificationHelper helper, NotificationCompat.Builder builder, Context context, String imageUrl, String title, String body, int notifId) {
        super(helper, builder, context, notifId);
        this.imageUrl = imageUrl;
        this.title = title;
        this.body = body;
    }

    @Override
    public void onResponse(Bitmap icon) {
        // The icon is set before the handover, so the builder that loadBigPicture receives already
        // carries it.
        builder.setLargeIcon(icon);
        helper.loadBigPicture(context, builder, imageUrl, title, body, notifId);
    }
}
