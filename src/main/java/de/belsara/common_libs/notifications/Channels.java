/*
 * Defines notification group and channel ID strings and builds NotificationChannel objects from
 * string resources. The shorter getNotificationChannel overload fills in the default notification
 * ringtone and notification usage, then delegates to the full overload, which sets description,
 * group, lights, sound and vibration on one channel and returns it without registering it.
 */
package de.belsara.common_libs.notifications;

import android.app.NotificationChannel;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

public class Channels {
    /**
     * Group IDs passed as the group argument; they must match groups created elsewhere with the
     * same IDs.
     */
    public static final String CHANNEL_GROUP_ORDER = "channel_group_order";
    public static final String CHANNEL_GROUP_ALARM = "channel_group_alarm";
    public static final String CHANNEL_GROUP_TOUR = "channel_group_tour";
    public static final String CHANNEL_GROUP_TAN = "channel_group_tan";
    public static final String CHANNEL_GROUP_MESSAGE = "channel_group_message";
    public static final String CHANNEL_GROUP_GENERAL = "channel_group_general";
    /**
     * Channel IDs; a channel's settings are tied to its ID, so each distinct sound or priority
     * needs its own constant.
     */
    public static final String NEW_ORDER = "new_order";
    public static final String NEW_ORDER_ALARM = "channel_new_order_alarm";
    public static final String NEW_ORDER_ALARM2 = "channel_new_order_alarm2";
    public static final String DELETE_ORDER = "delete_order";
    public static final String UPDATE_ORDER = "update_order";
    public static final String NEW_TOUR = "new_tour";
    public static final String DELETE_TOUR = "delete_tour";
    public static final String UPDATE_TOUR = "update_tour";
    public static final String NEW_MESSAGE = "new_message";
    public static final String NEW_CONVERSATION = "new_conversation";
    public static final String UPDATE_CONVERSATION = "update_conversation";
    public static final String DELETE_CONVERSATION = "delete_conversation";
    public static final String NEW_TAN = "new_tan";
    public static final String NEW_TAN_ERROR = "new_tan_error";
    public static final String SYNC_SERVICE = "sync_service";
    public static final String TRACKING_SERVICE = "tracking_service";
    public static final String CHANGE_OPERATOR = "change_operator";
    public static final String CHANGE_OPERATOR_STATUS = "change_operator_status";
    public static final String CHANGE_CLEARANCE = "change_clearance";
    public static final String LOGOUT = "logout";

    /**
     * Uses the system default notification sound with USAGE_NOTIFICATION, so callers only vary
     * text, priority, group, light color and vibration.
     */
    public static NotificationChannel getNotificationChannel(Context context, String channelId, int channelName, int channelDescription, int priority, String group,  int lightColor, long[] vibrationPattern){
        return getNotificationChannel(context, channelId, channelName, channelDescription, priority, group, lightColor, vibrationPattern, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioAttributes.USAGE_NOTIFICATION);
    }

    /**
     * channelName and channelDescription are string resource IDs resolved through context;
     * priority is passed as the channel importance.
     */
    public static NotificationChannel getNotificationChannel(Context context, String channelId, int channelName, int channelDescription, int priority, String group,  int lightColor, long[] vibrationPattern, Uri sound, int usageType){
        CharSequence title = context.getString(channelName);
        String description = context.getString(channelDescription);

        NotificationChannel channel = new NotificationChannel(channelId, title, priority);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setGroup(group);
        // A null sound makes the channel silent by clearing both sound and attributes; otherwise
        // the sound is tagged as sonification with the given usage.
        if (sound != null) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(usageType)
                    .build();
            channel.setSound(sound, audioAttributes);
        }else{
            channel.setSound(null, null);
        }
        channel.setLightColor(lightColor);
        // vibrationPattern must not be null because its length is read; an empty array leaves
        // vibration at the channel default instead of enabling it.
        if(vibrationPattern.length != 0){
            channel.enableVibration(true);
            channel.setVibrationPattern(vibrationPattern);
        }
        return channel;
    }
}
