/*
 * Volley error listener for an icon download. When Logger.enabled is set, it writes one warning
 * entry tagged NotificationUtils, and it never posts the notification.
 */
package app.notification;

import app.network.Logger;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * A failed icon download posts nothing and only logs a "W" entry.
 */
public class IconErrorListener implements Response.ErrorListener {

    public IconErrorListener(NotificationHelper helper) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (Logger.enabled)
            Logger.writeLog("NotificationUtils", "Failed to load notification icon", "W");
    }
}
