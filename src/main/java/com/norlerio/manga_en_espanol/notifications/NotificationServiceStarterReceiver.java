/*
 * Reschedules the repeating notification alarm through NotificationEventReceiver.scheduleAlarm on
 * any broadcast it receives, but only while MangaUtils reports notifications enabled.
 */
package com.norlerio.manga_en_espanol.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlerio.manga_en_espanol.common.MangaUtils;

public final class NotificationServiceStarterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (MangaUtils.isNotificationEnabled(context)) {
            NotificationEventReceiver.scheduleAlarm(context);
        }
    }
}
