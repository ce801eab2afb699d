/*
 * Tests the alarm plugin's notify, setAlarm, clearAlarms and clearNotifications actions against
 * Robolectric's alarm and notification managers. Scheduled alarms are read back through their
 * pending intents, whose saved extras carry the message and the notification id, and firing an
 * alarm on the main looper must post the notification. The plugin keeps its maps and its activity
 * in static fields, so setUp empties them before each test.
 */
package net.calvazo.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import net.calvazo.antidote.MainActivity;
import net.calvazo.antidote.R;

import org.apache.cordova.CordovaHost;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmPluginTest {
    /**
     * The message that setAlarm schedules, compared against the alarm's NOTIFICATION extra.
     */
    private static final String TIME_IS_UP = "Time is up! Come back to Antidote to save your session.";
    private CordovaHost host;
    private AlarmPlugin plugin;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // Static state survives between tests in the same process, so it is cleared before a new
        // plugin is initialized.
        AlarmPlugin.messageMap.clear();
        AlarmPlugin.notificationIds.clear();
        AlarmPlugin.alarmIntents.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new CordovaHost(activity);
        plugin = host.init(new AlarmPlugin());
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static JSONObject notice(String message, int delay) throws Exception {
        return new JSONObject().put("message", message).put("delay", delay);
    }

    /**
     * Reads the message back from the intent saved in the alarm's pending intent.
     */
    private String messageOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra(AlarmPlugin.NOTIFICATION);
    }

    @Test
    public void notifyFiresNotificationThatOpensApp() throws Exception {
        // The channel already exists once the plugin is initialized, before any notify call.
        NotificationChannel channel = notifications.getNotificationChannel("antidote-notifications");
        assertEquals("Antidote", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        long now = SystemClock.elapsedRealtime();
        assertTrue(host.call(plugin, "notify", notice("Playtest starts", 30)));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The delay is in seconds on the elapsed-realtime clock, so 30 gives now plus 30,000 ms.
        assertEquals(now + 30_000, alarm.getTriggerAtMs());
        int id = shadowOf(alarm.operation).getSavedIntent().getIntExtra(AlarmPlugin.NOTIFICATION_ID, 0);

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        Notification n = shadowOf(notifications).getNotification(id);
        assertEquals("antidote-notifications", n.getChannelId());
        assertEquals("Antidote", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Playtest starts", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        // Auto-cancel removes the notification once it is tapped, and its content intent opens
        // MainActivity.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        host.call(plugin, "clearNotifications");
        assertNull(shadowOf(notifications).getNotification(id));
    }

    @Test
    public void eachMessageKeepsItsOwnAlarm() throws Exception {
        // These four calls leave three alarms: the second "A" replaces the first, and "B" is kept.
        host.call(plugin, "notify", notice("A", 60));
        host.call(plugin, "notify", notice("B", -5));
        host.call(plugin, "notify", notice("A", 90));
        host.call(plugin, "notify", notice("In 30 days", 30 * 24 * 3600));
        long now = SystemClock.elapsedRealtime();
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(3, scheduled.size());
        assertEquals("B", messageOf(scheduled.get(0)));
        // A negative delay is not scheduled in the past; it fires at the current time.
        assertEquals(now, scheduled.get(0).getTriggerAtMs());
        assertEquals("A", messageOf(scheduled.get(1)));
        assertEquals(now + 90_000, scheduled.get(1).getTriggerAtMs());
        // Thirty days is 2,592,000,000 ms, beyond int range, so the expected value is computed as
        // a long.
        assertEquals(now + 30L * 24 * 3600 * 1000, scheduled.get(2).getTriggerAtMs());
    }

    @Test
    public void setAlarmAndClearAlarmsLeaveNotifyAlone() throws Exception {
        long now = SystemClock.elapsedRealtime();
        host.call(plugin, "notify", notice("A", 60));
        host.call(plugin, "setAlarm", new JSONObject().put("expectedLength", 15));
        assertEquals(2, alarms.getScheduledAlarms().size());
        ScheduledAlarm last = alarms.getScheduledAlarms().get(1);
        assertEquals(TIME_IS_UP, messageOf(last));
        // expectedLength is in minutes, so 15 gives now plus 900,000 ms.
        assertEquals(now + 15 * 60_000, last.getTriggerAtMs());

        host.call(plugin, "clearAlarms");
        // clearAlarms cancels only the setAlarm alarm, and the notify alarm for "A" remains.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm remaining = alarms.peekNextScheduledAlarm();
        assertEquals("A", messageOf(remaining));

        // the app's process is gone when the alarm fires: no plugin was initialized in the new one
        AlarmPlugin.activity = null;
        alarms.fireAlarm(remaining);
        shadowOf(Looper.getMainLooper()).idle();
        int id = shadowOf(remaining.operation).getSavedIntent().getIntExtra(AlarmPlugin.NOTIFICATION_ID, 0);
        assertEquals("A", shadowOf(notifications).getNotification(id).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void unknownActionAndMissingFieldScheduleNothing() throws Exception {
        // An unknown action returns false.
        assertFalse(host.call(plugin, "snooze"));
        // A notify call without a delay is still handled but schedules nothing and records no
        // notification id.
        assertTrue(host.call(plugin, "notify", new JSONObject().put("message", "no delay")));
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(AlarmPlugin.notificationIds.isEmpty());
    }
}
