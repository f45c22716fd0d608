package com.quanolor.notification;

/**
 * Resource ids to be set programmatically.
 */
public final class NotificationResources {
    /**
     * Must match the icon resource id of the app build that uses it.
     */
    public static final int notificationIcon = 2131230884;
}
