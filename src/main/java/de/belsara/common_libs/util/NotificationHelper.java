/*
 * Posts app notifications, one kind per NotificationType constant, each tied to a channel id, a
 * channel group, a name string and an importance level. A helper keeps the application context and
 * numbers its own notifications, so each notify call on one instance adds a new notification
 * rather than replacing the last. Below Android O, a per-group switch in the default shared
 * preferences can suppress a type. Each shown notification opens the app's launch activity when
 * tapped and is then cancelled.
 */
package de.belsara.common_libs.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import de.belsara.common_libs.activities.NotificationSettingsActivity;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.notifications.Channels;

/**
 * Shows notifications in the channels of {@link Channels}. A tap opens the app.
 */
public class NotificationHelper {
    /** One type per notification channel. */
    public enum NotificationType {
        /**
         * Importance says how intrusive each channel is: HIGH for new orders, both alarms, new
         * tours, new messages and both TAN types; LOW for the sync and tracking service channels;
         * DEFAULT for the rest.
         */
        NEW_ORDER(Channels.NEW_ORDER, Channels.CHANNEL_GROUP_ORDER, R.string.channel_new_order, NotificationManager.IMPORTANCE_HIGH),
        NEW_ORDER_ALARM(Channels.NEW_ORDER_ALARM, Channels.CHANNEL_GROUP_ALARM, R.string.channel_new_order_alarm, NotificationManager.IMPORTANCE_HIGH),
        NEW_ORDER_ALARM2(Channels.NEW_ORDER_ALARM2, Channels.CHANNEL_GROUP_ALARM, R.string.channel_new_order_alarm2, NotificationManager.IMPORTANCE_HIGH),
        UPDATE_ORDER(Channels.UPDATE_ORDER, Channels.CHANNEL_GROUP_ORDER, R.string.channel_update_order, NotificationManager.IMPORTANCE_DEFAULT),
        DELETE_ORDER(Channels.DELETE_ORDER, Channels.CHANNEL_GROUP_ORDER, R.string.channel_delete_order, NotificationManager.IMPORTANCE_DEFAULT),
        NEW_TOUR(Channels.NEW_TOUR, Channels.CHANNEL_GROUP_TOUR, R.string.channel_new_tour, NotificationManager.IMPORTANCE_HIGH),
        UPDATE_TOUR(Channels.UPDATE_TOUR, Channels.CHANNEL_GROUP_TOUR, R.string.channel_update_tour, NotificationManager.IMPORTANCE_DEFAULT),
        DELETE_TOUR(Channels.DELETE_TOUR, Channels.CHANNEL_GROUP_TOUR, R.string.channel_delete_tour, NotificationManager.IMPORTANCE_DEFAULT),
        NEW_MESSAGE(Channels.NEW_MESSAGE, Channels.CHANNEL_GROUP_MESSAGE, R.string.channel_new_message, NotificationManager.IMPORTANCE_HIGH),
        NEW_CONVERSATION(Channels.NEW_CONVERSATION, Channels.CHANNEL_GROUP_MESSAGE, R.string.channel_new_conversation, NotificationManager.IMPORTANCE_DEFAULT),
        UPDATE_CONVERSATION(Channels.UPDATE_CONVERSATION, Channels.CHANNEL_GROUP_MESSAGE, R.string.channel_update_conversation, NotificationManager.IMPORTANCE_DEFAULT),
        DELETE_CONVERSATION(Channels.DELETE_CONVERSATION, Channels.CHANNEL_GROUP_MESSAGE, R.string.channel_delete_conversation, NotificationManager.IMPORTANCE_DEFAULT),
        NEW_TAN(Channels.NEW_TAN, Channels.CHANNEL_GROUP_TAN, R.string.channel_new_tan, NotificationManager.IMPORTANCE_HIGH),
        NEW_TAN_ERROR(Channels.NEW_TAN_ERROR, Channels.CHANNEL_GROUP_TAN, R.string.channel_new_tan_error, NotificationManager.IMPORTANCE_HIGH),
        SYNC_SERVICE(Channels.SYNC_SERVICE, Channels.CHANNEL_GROUP_GENERAL, R.string.channel_sync_service, NotificationManager.IMPORTANCE_LOW),
        TRACKING_SERVICE(Channels.TRACKING_SERVICE, Channels.CHANNEL_GROUP_GENERAL, R.string.notification_title_tracking_service, NotificationManager.IMPORTANCE_LOW),
        CHANGE_OPERATOR(Channels.CHANGE_OPERATOR, Channels.CHANNEL_GROUP_ORDER, R.string.channel_change_operator, NotificationManager.IMPORTANCE_DEFAULT),
        CHANGE_OPERATOR_STATUS(Channels.CHANGE_OPERATOR_STATUS, Channels.CHANNEL_GROUP_GENERAL, R.string.channel_change_operator_status, NotificationManager.IMPORTANCE_DEFAULT),
        CHANGE_CLEARANCE(Channels.CHANGE_CLEARANCE, Channels.CHANNEL_GROUP_GENERAL, R.string.channel_change_clearance, NotificationManager.IMPORTANCE_DEFAULT),
        LOGOUT(Channels.LOGOUT, Channels.CHANNEL_GROUP_GENERAL, R.string.channel_logout, NotificationManager.IMPORTANCE_DEFAULT);

        private final String channelId;
        private final String groupId;
        private final int nameRes;
        private final int importance;

        NotificationType(String channelId, String groupId, int nameRes, int importance) {
            this.channelId = channelId;
            this.groupId = groupId;
            this.nameRes = nameRes;
            this.importance = importance;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getGroupId() {
            return groupId;
        }

        /** String resource of the channel name, also used as the notification title. */
        public int getNameRes() {
            return nameRes;
        }

        public int getImportance() {
            return importance;
        }

        /** The type of a channel id, or null. */
        public static NotificationType forChannel(String channelId) {
            // Linear scan over all constants; a null or unknown id matches none and yields null,
            // so callers must handle null.
            for (NotificationType type : values()) {
                if (type.channelId.equals(channelId)) {
                    return type;
                }
            }
            return null;
        }
    }

    private final Context context;
    /**
     * Notification id counter; it lives only in this instance and starts at 1 for each new helper.
     */
    private int nextId = 1;

    public NotificationHelper(Context context) {
        // Holding the application context keeps the helper from retaining an activity after it is
        // destroyed.
        this.context = context.getApplicationContext();
    }

    public void notify(NotificationType type, String title, String text) {
        // Below O the in-app notification settings switch groups off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(NotificationSettingsActivity.prefKey(type.getGroupId()), true)) {
            // The preference defaults to true, so a group with no stored setting is shown; from O
            // on this check is skipped and the system channel settings decide.
            return;
        }
        // The launch intent can be null when the package has no launcher activity; the
        // notification then gets no tap action.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // that is refreshed each time; FLAG_IMMUTABLE stops receivers from altering the intent.
        PendingIntent contentIntent = intent == null ? null
                : PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The channel id must name an existing channel; on Android O and later a notification for
        // a channel that does not exist is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, type.getChannelId())
                .setSmallIcon(R.drawable.ic_menu_compass)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // nextId++ hands out 1, 2, 3 and so on, so several notifications of the same type stay
        // side by side instead of replacing each other.
        NotificationManagerCompat.from(context).notify(nextId++, builder.build());
    }
}
