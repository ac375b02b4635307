/*
 * The getters return fixed channel ids and the drawable id of the small icon. The class is not
 * final, so a subclass may override them.
 */
package com.najva.sdk;

/**
 * The channels that notifications post to, by priority, and their small icon.
 */
public class NajvaConfiguration {

    public String getHighPriorityChannel() {
        return "najva_high_priority";
    }

    public String getLowPriorityChannel() {
        return "najva_low_priority";
    }

    public int getNotificationSmallIcon() {
        return R.drawable.najva_notification_icon;
    }
}
