/*
 * Schedules and receives the broadcasts that drive update notifications. scheduleAlarm sets a
 * repeating wake-up alarm that fires at once and then every three hours, carrying a start
 * PendingIntent aimed at this receiver. cancelAlarm rebuilds an equal PendingIntent so that
 * AlarmManager can match and cancel the alarm. The same receiver also gets the notification's
 * delete PendingIntent. onReceive turns each of the two actions into the matching
 * NotificationIntentService intent and starts it as a wakeful service, which holds a wake lock
 * until the service completes the intent.
 */
package com.norlerio.manga_en_espanol.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class NotificationEventReceiver extends WakefulBroadcastReceiver {

    public static void scheduleAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = createStartPendingIntent(context);
        // Converting the current Date through a Calendar gives the current time in milliseconds,
        // so the first trigger is immediate.
        long nextNotifyTime = toMillis(new Date());
        // Three times INTERVAL_HOUR is 10,800,000 ms. RTC_WAKEUP wakes the device when the alarm
        // fires.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextNotifyTime, AlarmManager.INTERVAL_HOUR * 3, pending);
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = createStartPendingIntent(context);
        alarmManager.cancel(pending);
    }

    private static long toMillis(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.getTimeInMillis();
    }

    private static PendingIntent createStartPendingIntent(Context ctx) {
        Intent intent = new Intent(ctx, NotificationEventReceiver.class);
        intent.setAction("ACTION_START_NOTIFICATION_SERVICE");
        // The start and delete intents both use request code 0 but differ in action, so they are
        // separate PendingIntents. FLAG_UPDATE_CURRENT reuses an existing match instead of
        // creating a second one.
        return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent createDeletePendingIntent(Context ctx) {
        Intent intent = new Intent(ctx, NotificationEventReceiver.class);
        intent.setAction("ACTION_DELETE_NOTIFICATION");
        return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent serviceIntent = null;
        if ("ACTION_START_NOTIFICATION_SERVICE".equals(action)) {
            // Start the notification service on alarm triggered from AlarmManager (scheduled with scheduleAlarm)
            Log.i(this.getClass().getSimpleName(),
                    "onReceive from alarm, starting notification service");
            serviceIntent = NotificationIntentService.createStartIntent(context);
        } else if ("ACTION_DELETE_NOTIFICATION".equals(action)) {
            // Start the notification service on user dismissing the notification
            Log.i(this.getClass().getSimpleName(),
                    "onReceive delete notification action, starting notification service to handle delete");
            serviceIntent = NotificationIntentService.createDeleteIntent(context);
        }
        // Any other action leaves serviceIntent null, so no service starts and no wake lock is
        // taken.
        if (serviceIntent != null) {
            startWakefulService(context, serviceIntent);
        }
    }
}
