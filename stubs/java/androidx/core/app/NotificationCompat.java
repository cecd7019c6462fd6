// Stand-in for androidx.core's NotificationCompat: the Builder with the one-letter methods the app
// calls, each handed on to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** Builds the notification. */
        public Notification a() {
            return builder.build();
        }

        /** Ongoing: stays until cancelled. */
        public Builder d(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** Custom content view. */
        public Builder e(RemoteViews views) {
            builder.setCustomContentView(views);
            return this;
        }

        /** Content intent. */
        public Builder f(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Content text. */
        public Builder g(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Content title. */
        public Builder h(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Only alert once: re-posting the same id makes no new sound. */
        public Builder j(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        /** Priority, -2 (min) to 2 (max). */
        public Builder k(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Small icon from a drawable id. */
        public Builder l(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }
    }
}
