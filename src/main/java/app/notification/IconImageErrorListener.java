/*
 * Adds nothing to IconErrorListener, so this error is logged in the same way, with the same
 * message.
 */
package app.notification;

/**
 * A failed icon download, when a picture was to follow it, posts nothing either and only logs.
 */
public class IconImageErrorListener extends IconErrorListener {

    public IconImageErrorListener(NotificationHelper helper) {
        super(helper);
    }
}
