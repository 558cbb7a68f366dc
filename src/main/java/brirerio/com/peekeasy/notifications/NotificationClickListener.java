/*
 * Callback with no arguments, fired when a notification is tapped.
 */
package brirerio.com.peekeasy.notifications;

public interface NotificationClickListener {
    void onNotificationClick();
}
