// Stand-in for the Android support library's NotificationCompat (no registry here serves it):
// its Builder is the Android framework's Notification.Builder, which does the work.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {
    public static class Builder extends Notification.Builder {
        public Builder(Context context, String channelId) {
            super(context, channelId);
        }
    }
}
