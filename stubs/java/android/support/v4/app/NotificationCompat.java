// Local stand-in of support-compat 27.1.1's NotificationCompat (pre-AndroidX, not served), for this
// app, not the real library. parse-android 1.17.3's ParsePushBroadcastReceiver links against these
// types; the app's receiver overrides onReceive and never reaches them, so only the types are here.
package android.support.v4.app;

public class NotificationCompat {
    public static class Builder {
    }

    public abstract static class Style {
    }

    public static class BigTextStyle extends Style {
    }
}
