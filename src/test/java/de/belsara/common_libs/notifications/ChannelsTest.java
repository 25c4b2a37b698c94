/*
 * Builds notification channels with Channels.getNotificationChannel under Robolectric. The first
 * test checks that the id, name and description come from the given string resources, and that
 * importance, group and vibration pattern carry over. The second uses the longer overload, with a
 * null sound and an empty pattern, and expects a channel with no sound and no vibration.
 */
package de.belsara.common_libs.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;

import de.belsara.cargo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A plain Application replaces the app's own class, so none of the app's startup code runs before
 * these static calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChannelsTest {

    @Test
    public void channelIsBuiltFromItsStringResources() {
        long[] pattern = {0, 200};
        NotificationChannel channel = Channels.getNotificationChannel(RuntimeEnvironment.getApplication(),
                Channels.TRACKING_SERVICE, R.string.notification_title_tracking_service,
                R.string.notification_descr_tracking_service, NotificationManager.IMPORTANCE_LOW,
                Channels.CHANNEL_GROUP_GENERAL, Color.BLUE, pattern);
        assertEquals("tracking_service", channel.getId());
        // The expected texts are the German values of the two string resources, so editing those
        // resources breaks this test.
        assertEquals("Standortverfolgung", channel.getName());
        assertEquals("Zeigt an, dass der Standort übertragen wird", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertEquals(Channels.CHANNEL_GROUP_GENERAL, channel.getGroup());
        assertTrue(channel.shouldVibrate());
        assertArrayEquals(pattern, channel.getVibrationPattern());
    }

    @Test
    public void nullSoundMakesTheChannelSilent() {
        NotificationChannel channel = Channels.getNotificationChannel(RuntimeEnvironment.getApplication(),
                Channels.NEW_ORDER, R.string.notification_title_tracking_service,
                R.string.notification_descr_tracking_service, NotificationManager.IMPORTANCE_HIGH,
                Channels.CHANNEL_GROUP_ORDER, Color.RED, new long[0], null, 0);
        assertNull(channel.getSound());
        // An empty pattern is expected to leave vibration off, whereas the {0, 200} pattern above
        // turns it on.
        assertEquals(false, channel.shouldVibrate());
    }
}
