/*
 * Handles, on the IntentService worker thread, the intents built by createStartIntent and
 * createDeleteIntent. A start intent does nothing without a network. Otherwise it checks every
 * favorite manga for updates in parallel and, if any updates are found, posts one notification
 * listing their names. Tapping that notification opens MainActivity, and dismissing it sends the
 * delete broadcast back to NotificationEventReceiver. Delete intents go to an empty method. For
 * every intent, the finally block calls completeWakefulIntent to release the wake lock taken by
 * the receiver.
 */
package com.norlerio.manga_en_espanol.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.norlerio.manga_en_espanol.R;
import com.norlerio.manga_en_espanol.activity.MainActivity;
import com.norlerio.manga_en_espanol.common.MangaUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NotificationIntentService extends IntentService {

    /**
     * These action strings differ from the receiver's broadcast actions; the receiver maps one set
     * to the other.
     */
    public static final String ACTION_START = "ACTION_START";
    public static final String ACTION_DELETE = "ACTION_DELETE";

    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    public static Intent createStartIntent(Context context) {
        Intent startIntent = new Intent(context, NotificationIntentService.class);
        startIntent.setAction(ACTION_START);
        return startIntent;
    }

    public static Intent createDeleteIntent(Context context) {
        Intent deleteIntent = new Intent(context, NotificationIntentService.class);
        deleteIntent.setAction(ACTION_DELETE);
        return deleteIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(this.getClass().getSimpleName(),
                "onHandleIntent, started handling a notification event");
        try {
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                processStartNotification();
            }
            if (ACTION_DELETE.equals(action)) {
                processDeleteNotification(intent);
            }
        } finally {
            // Running in finally means the wake lock is released even when processing throws.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void processDeleteNotification(Intent intent) {
    }

    private void processStartNotification() {
        if(!MangaUtils.isNetworkAvailable(this))
            return;
        // Filled concurrently by the pool's worker threads
        final List<String> updated = Collections.synchronizedList(new ArrayList<String>());
        try {
            // The queue is unbounded, so the pool never grows past its 5 core threads. Extra names
            // wait in the queue.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(5, Integer.MAX_VALUE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
            // One task is submitted per name in the FAVORITES list. An empty list submits nothing,
            // so no notification follows.
            for (final String name : MangaUtils.getStore(this).getStringList("FAVORITES")) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Only names for which the check returns true are collected.
                        if (MangaUtils.checkMangaUpdate(name))
                            updated.add(name);
                    }
                });
            }
            // shutdown still lets queued names run. awaitTermination waits at most one minute and
            // then the method continues with whatever has been collected; tasks still running are
            // not cancelled.
            executor.shutdown();
            executor.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        // With no updated names, no notification is posted.
        if (updated.size() == 0)
            return;

        // A copy, taken under the list's lock: checks still running may add to it meanwhile.
        String names = TextUtils.join(", ", new ArrayList<String>(updated));

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // The title joins two string resources with ": ", and the text is the comma-separated list
        // of names.
        builder.setContentTitle(getString(R.string.app_name) + ": " + getString(R.string.new_chapters_msg))
                .setAutoCancel(true)
                .setColor(Color.parseColor("#E5FFCC"))
                .setContentText(names)
                .setSmallIcon(R.drawable.ic_launcher);
        // finally build notification
        Intent resultIntent = new Intent(this, MainActivity.class);
        // The launch intent carries the extra "Notification" set to true.
        resultIntent.putExtra("Notification", true);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its
        // extras.
        PendingIntent resultPending = PendingIntent.getActivity(this, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPending);
        PendingIntent deleteIntent = NotificationEventReceiver.createDeletePendingIntent(this);
        builder.setDeleteIntent(deleteIntent);
        // let's show the notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each new notification replace the previous one instead of adding
        // another.
        notificationManager.notify(1, builder.build());
    }
}
