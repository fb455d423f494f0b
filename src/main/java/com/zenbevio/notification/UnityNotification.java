/*
 * Schedules local notifications for a Unity game through AlarmManager and posts them when the
 * alarm broadcast comes back to this same receiver. SetNotification works out a wall-clock fire
 * time and packs the title, message, ticker, source tag, id and optional repeat interval into
 * intent extras. It then registers a broadcast PendingIntent keyed by the id. onReceive unpacks
 * those extras, re-arms repeating alarms and posts a notification whose tap opens the Unity
 * activity carrying the source tag. Every static helper except the Context overload of
 * SetNotification reads UnityPlayer.currentActivity, so it needs a live Unity activity.
 */
package com.zenbevio.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class UnityNotification extends BroadcastReceiver
{
    public UnityNotification() {
    }

    /**
     * Entry point for Unity, which supplies the current activity as the Context.
     */
    public static void SetNotification(int id, int afterDays, int hour, int minute, long interval, String title, String message, String ticker, String notification_source)
    {
        Context context = UnityPlayer.currentActivity;
        SetNotification(context, id, afterDays, hour, minute, interval, title, message, ticker, notification_source);
    }

    /**
     * Example: called at 22:30 with hour 8, minute 0 and afterDays 0, today's 08:00 has passed, so
     * the alarm is set for 08:00 tomorrow. Only one day is ever added, so the result can still be
     * in the past if the clock moves between steps.
     */
    public static void SetNotification(Context context, int id, int afterDays, int hour, int minute, long interval, String title, String message, String ticker, String notification_source)
    {
        if (afterDays < 0) afterDays = 0;

        Calendar fire_time = Calendar.getInstance();
        fire_time.set(Calendar.HOUR_OF_DAY, hour);
        fire_time.set(Calendar.MINUTE, minute);
        fire_time.set(Calendar.SECOND, 0);
        fire_time.set(Calendar.MILLISECOND, 0);

        // The day offset is added after the time of day is set, so the hour and minute stay fixed
        // across days.
        fire_time.add(Calendar.DAY_OF_YEAR, afterDays);

        // Push the alarm to the next day if it would fire within the next minute
        if (fire_time.getTimeInMillis() < System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS)
        {
            fire_time.add(Calendar.DAY_OF_YEAR, 1);
        }

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Activity.ALARM_SERVICE);
        Intent intent = new Intent(context, UnityNotification.class);
        intent.putExtra("ticker", ticker);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("notification_source", notification_source);
        intent.putExtra("id", id);

        // A negative interval means daily repeat; zero leaves out repeat_time, so onReceive reads
        // 0 and the alarm fires once.
        if (interval < 0)
        {
            interval = AlarmManager.INTERVAL_DAY;
        }

        if (interval > 0)
        {
            intent.putExtra("repeat_time", interval);
        }

        // The hour and minute after any day shift are saved so the receiver can re-anchor the next
        // repeat to the same clock time.
        intent.putExtra("fire_hour", fire_time.get(Calendar.HOUR_OF_DAY));
        intent.putExtra("fire_minute", fire_time.get(Calendar.MINUTE));

        int sdk_ver = Build.VERSION.SDK_INT;

        // Request code id with FLAG_UPDATE_CURRENT means scheduling the same id again replaces the
        // earlier alarm and its extras. setExactAndAllowWhileIdle is used from API 23 on so the
        // alarm can still fire during Doze.
        if (sdk_ver < Build.VERSION_CODES.KITKAT)
        {
            alarmManager.set(AlarmManager.RTC_WAKEUP, fire_time.getTimeInMillis(), PendingIntent.getBroadcast(
                    context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        else if (Build.VERSION_CODES.KITKAT <= sdk_ver && sdk_ver < Build.VERSION_CODES.M)
        {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, fire_time.getTimeInMillis(), PendingIntent.getBroadcast(
                    context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        else if (sdk_ver >= Build.VERSION_CODES.M)
        {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire_time.getTimeInMillis(), PendingIntent.getBroadcast(
                    context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Intent extras play no part in PendingIntent matching, so a bare intent to this receiver with
     * the same request code id finds the alarm that SetNotification registered. This stops future
     * firings only; CleanNotification removes one that is already shown.
     */
    public static void CancelNotification(int id)
    {
        Activity activity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, new Intent(activity, UnityNotification.class), 0);
        alarmManager.cancel(pendingIntent);
    }

    public static void CleanNotification(int id)
    {
        NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Activity.NOTIFICATION_SERVICE);

        notificationManager.cancel(id);
    }

    public static void CleanAllNotifications()
    {
        NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Activity.NOTIFICATION_SERVICE);

        notificationManager.cancelAll();
    }

    /**
     * Reads a string extra from the intent that launched the activity, such as the
     * notification_source added by onReceive; it returns null if the key is absent.
     */
    public static String GetIntent(String key)
    {
        return UnityPlayer.currentActivity.getIntent().getStringExtra(key);
    }

    /**
     * Replacing the launch intent with an empty one makes later GetIntent calls return null, so a
     * tap is not handled twice.
     */
    public static void ClearIntent()
    {
        UnityPlayer.currentActivity.setIntent(new Intent());
    }

    public static boolean AreNotificationsEnabled()
    {
        return android.support.v4.app.NotificationManagerCompat.from(UnityPlayer.currentActivity).areNotificationsEnabled();
    }

    /**
     * If the app-notification settings screen cannot be started, for example because no activity
     * handles that action, the catch opens the general app details screen instead.
     */
    public static void OpenNotificationSettings()
    {
        try
        {
            Intent i = new Intent();

            i.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, UnityPlayer.currentActivity.getPackageName());
            i.putExtra(android.provider.Settings.EXTRA_APP_UID, UnityPlayer.currentActivity.getApplicationInfo().uid);
            UnityPlayer.currentActivity.startActivity(i);
        }
        catch (Exception e)
        {
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
            i.setData(uri);
            UnityPlayer.currentActivity.startActivity(i);
        }
    }

    public static void OpenSettings()
    {
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
        i.setData(uri);
        UnityPlayer.currentActivity.startActivity(i);
    }

    public void onReceive(Context context, Intent intent)
    {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Activity.NOTIFICATION_SERVICE);
        String ticker = intent.getStringExtra("ticker");
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        String notification_source = intent.getStringExtra("notification_source");
        int id = intent.getIntExtra("id", 0);

        long interval = intent.getLongExtra("repeat_time", 0);

        // Reschedule repeating notifications one interval after this one before showing it;
        // the calendar carries the added minutes over into the hours and days that follow
        if (interval > 0)
        {
            int hour = intent.getIntExtra("fire_hour", 0);
            int minute = intent.getIntExtra("fire_minute", 0);
            // Example: a daily alarm at 08:00 passes minute 0 + 1440, which the lenient Calendar
            // turns into 08:00 the next day. The rescheduled alarm replaces this one under the
            // same id.
            UnityNotification.SetNotification(context, id, 0, hour, minute + (int)(interval / DateUtils.MINUTE_IN_MILLIS), interval, title, message, ticker, notification_source);
        }

        Resources resources = context.getResources();
        Class<?> clss = null;

        try
        {
            // The activity that opens on tap is found by name at run time.
            clss = Class.forName("com.unity3d.player.UnityMainActivity");
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }

        Intent notificationIntent = new Intent(context, clss);
        notificationIntent.putExtra("notification_source", notification_source);

        // Using id as the request code with FLAG_UPDATE_CURRENT gives each notification its own
        // tap intent. It also makes a repeat of the same id carry the newest source tag.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                id, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder mBuilder = new Notification.Builder(context);
        mBuilder.setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message);

        PackageManager pm = context.getPackageManager();

        try
        {
            // The app's launcher icon becomes the small icon. If the package lookup fails, nothing
            // is posted, but any repeat was already rescheduled above.
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            mBuilder.setSmallIcon(ai.icon);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return;
        }

        // The large icon comes from a drawable resource named app_icon in the app package.
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(resources, resources.getIdentifier("app_icon", "drawable", context.getPackageName())));

        if (ticker != null && ticker.length() > 0)
            mBuilder.setTicker(ticker);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(soundUri);
        // Posting under id makes a newer notification with the same id replace the one shown, and
        // it lets CleanNotification(id) remove it.
        Notification notification = mBuilder.getNotification();
        notificationManager.notify(id, notification);
    }
}
