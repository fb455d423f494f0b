/*
 * Robolectric tests that drive the static calls of UnityNotification and check their effect
 * through shadowed AlarmManager and NotificationManager services. Each test first builds
 * UnityMainActivity, whose onCreate stores it in the static UnityPlayer.currentActivity, and then
 * keeps the shadows taken from that activity. Scheduling tests read the PendingIntent saved in the
 * next alarm. Display tests send that PendingIntent and drain the main looper, so the manifest's
 * receiver posts the notification before it is read back by id.
 */
package com.zenbevio.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UnityNotificationTest
{
    /**
     * These three fields are replaced together on every call to start, so a test that restarts the
     * activity sees the new activity's services.
     */
    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void startUnity()
    {
        start(new Intent());
    }

    /**
     * Only create() is run on the activity, which is enough for onCreate to set
     * UnityPlayer.currentActivity before any UnityNotification call.
     */
    private void start(Intent intent)
    {
        activity = Robolectric.buildActivity(UnityMainActivity.class, intent).create().get();
        alarms = shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Builds the expected trigger time as now plus afterDays, moved to hour:minute with seconds
     * and milliseconds zeroed, so at(2, 12, 0) is noon two days from today.
     */
    private static long at(int afterDays, int hour, int minute)
    {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, afterDays);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static Intent extras(ScheduledAlarm alarm)
    {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * Schedules the notification at noon today, fires its alarm and returns what was posted under
     * the same id.
     */
    private Notification show(int id, long interval, String ticker, String source) throws Exception
    {
        UnityNotification.SetNotification(id, 0, 12, 0, interval, "Title", "Message", ticker, source);
        // The alarm goes off: its PendingIntent is sent to the manifest's receiver.
        alarms.getNextScheduledAlarm().operation.send();
        // The broadcast from send() is delivered on the main looper, so without idling the
        // receiver has not run and getNotification returns null.
        shadowOf(Looper.getMainLooper()).idle();
        return notifications.getNotification(id);
    }

    /**
     * Reuses id 1 with no repeat and returns only the millisecond time of the newest alarm.
     */
    private long fireTime(int afterDays, int hour, int minute)
    {
        UnityNotification.SetNotification(1, afterDays, hour, minute, 0, "T", "M", "", "s");
        return alarms.getNextScheduledAlarm().triggerAtTime;
    }

    @Test
    public void setNotificationSchedulesAnExactAlarmWithItsExtras()
    {
        UnityNotification.SetNotification(7, 2, 12, 0, 0, "Title", "Message", "Ticker", "src");
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(at(2, 12, 0), alarm.triggerAtTime);
        assertTrue(alarm.allowWhileIdle);
        // The saved intent carries the id, and an interval of 0 adds no repeat_time extra at all.
        assertEquals(7, extras(alarm).getIntExtra("id", 0));
        assertFalse(extras(alarm).hasExtra("repeat_time"));
    }

    @Test
    public void fireTimeWithinAMinuteMovesToTheNextDayAndNegativeDaysCountAsNone()
    {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY), minute = now.get(Calendar.MINUTE);
        // Asking for the current hour and minute of today gives the same time tomorrow. For
        // example, at 09:30:20 a request for 0 days at 9:30 yields at(1, 9, 30).
        assertEquals(at(1, hour, minute), fireTime(0, hour, minute));
        // A day count of -3 is scheduled exactly as 0 days.
        assertEquals(fireTime(0, 12, 0), fireTime(-3, 12, 0));
    }

    @Test
    public void negativeIntervalRepeatsDailyAndPositiveIsSentAsGiven()
    {
        UnityNotification.SetNotification(1, 0, 12, 0, -1, "T", "M", "", "s");
        // An interval of -1 is stored as 86,400,000 ms, which is one day.
        assertEquals(24 * 60 * 60 * 1000L, extras(alarms.getNextScheduledAlarm()).getLongExtra("repeat_time", 0));
        UnityNotification.SetNotification(2, 0, 12, 0, 5000, "T", "M", "", "s");
        assertEquals(5000L, extras(alarms.getNextScheduledAlarm()).getLongExtra("repeat_time", 0));
    }

    @Test
    public void firedAlarmPostsANotificationThatOpensUnity() throws Exception
    {
        Notification n = show(7, 0, "Ticker", "src");
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Message", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Ticker", n.tickerText.toString());
        // This guards the next check, which would otherwise pass if both icons were 0.
        assertNotEquals(0, activity.getApplicationInfo().icon);
        assertEquals(activity.getApplicationInfo().icon, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityMainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("src", tap.getStringExtra("notification_source"));
        // A one-shot alarm leaves nothing scheduled after it fires.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void repeatingNotificationIsRescheduledWhenItFiresAndAnEmptyTickerIsLeftOff() throws Exception
    {
        Notification n = show(3, -1, "", "src");
        // An empty ticker string gives a null tickerText rather than an empty one.
        assertNull(n.tickerText);
        // Firing a repeating alarm schedules a new alarm with the same id and the same
        // repeat_time.
        Intent next = extras(alarms.getNextScheduledAlarm());
        assertEquals(3, next.getIntExtra("id", 0));
        assertEquals(24 * 60 * 60 * 1000L, next.getLongExtra("repeat_time", 0));
        // A weekly notification comes back a week after it fired
        show(4, 7 * 24 * 60 * 60 * 1000L, "", "src");
        // The alarm fired for noon today with a repeat of 604,800,000 ms, so it is scheduled again
        // for noon seven days later.
        assertEquals(at(7, 12, 0), alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void tappingAnOlderNotificationHandsOnItsOwnSource() throws Exception
    {
        Notification first = show(1, 0, "", "a");
        show(2, 0, "", "b");
        // Posting notification 2 with source b must leave the content intent of notification 1
        // still carrying a.
        assertEquals("a", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("notification_source"));
    }

    @Test
    public void cancelNotificationRemovesTheAlarm()
    {
        UnityNotification.SetNotification(4, 0, 12, 0, 0, "T", "M", "", "s");
        UnityNotification.CancelNotification(4);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void cleanRemovesShownNotifications() throws Exception
    {
        show(1, 0, "", "a");
        show(2, 0, "", "b");
        UnityNotification.CleanNotification(1);
        assertNull(notifications.getNotification(1));
        assertNotNull(notifications.getNotification(2));
        UnityNotification.CleanAllNotifications();
        assertEquals(0, notifications.size());
    }

    @Test
    public void getIntentReadsTheTapsSourceUntilCleared() throws Exception
    {
        // Starting a new activity with the tap's saved intent acts like the user tapping, so
        // GetIntent reads the extra from that activity's intent.
        start(shadowOf(show(1, 0, "", "src").contentIntent).getSavedIntent());
        assertEquals("src", UnityNotification.GetIntent("notification_source"));
        UnityNotification.ClearIntent();
        assertNull(UnityNotification.GetIntent("notification_source"));
    }

    @Test
    public void areNotificationsEnabledFollowsTheSystem()
    {
        // The shadow's flag is what AreNotificationsEnabled is expected to report.
        notifications.setNotificationsEnabled(false);
        assertFalse(UnityNotification.AreNotificationsEnabled());
        notifications.setNotificationsEnabled(true);
        assertTrue(UnityNotification.AreNotificationsEnabled());
    }

    @Test
    public void settingsScreensAreOpenedForThisApp()
    {
        UnityNotification.OpenNotificationSettings();
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals(activity.getPackageName(), i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        UnityNotification.OpenSettings();
        i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:" + activity.getPackageName(), i.getDataString());

        // Where no screen takes the notification settings, the app's details screen opens instead
        ResolveInfo details = new ResolveInfo();
        // An empty ActivityInfo is enough for the package manager to report the details intent as
        // resolvable.
        details.activityInfo = new ActivityInfo();
        // The details intent i is the only one registered, so once checkActivities is on, starting
        // the notification-settings intent finds no activity.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(i, details);
        shadowOf(activity.getApplication()).checkActivities(true);
        UnityNotification.OpenNotificationSettings();
        // Only the details intent has data, a package: URI, so matching data strings shows that
        // the fallback screen was the one opened.
        assertEquals(i.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
