/*
 * Follows a new-chapter notification from the settings switch to the posted notification. Turning
 * the switch on schedules a repeating alarm, and firing it starts NotificationIntentService
 * through the receiver. The service then checks the stored favorites. Afterwards, switching off
 * must cancel the alarm, and the boot receiver must re-arm it only while the saved setting is on.
 * The alarm, started services and notifications are all read from Robolectric shadows.
 */
package com.norlerio.manga_en_espanol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.kyleduo.switchbutton.SwitchButton;
import com.norlerio.manga_en_espanol.activity.MainActivity;
import com.norlerio.manga_en_espanol.common.Manga;
import com.norlerio.manga_en_espanol.common.MangaStore;
import com.norlerio.manga_en_espanol.common.MangaUtils;
import com.norlerio.manga_en_espanol.notifications.NotificationIntentService;
import com.norlerio.manga_en_espanol.notifications.NotificationServiceStarterReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * The shadow is fetched anew at each call, so every check reads the current schedule.
     */
    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void aFavoriteWithANewChapterIsNotifiedOnTheAlarm() throws Exception {
        MainActivity activity = AppHost.startApp().get();
        ListView list = SettingsTest.openSettings(activity);
        ((SwitchButton) SettingsTest.row(list, 3).findViewById(R.id.switchButton)).setChecked(true);
        // Settings row 3's switch saves the setting and schedules an alarm repeating every three
        // hours.
        assertTrue(MangaUtils.isNotificationEnabled(activity));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR * 3, alarm.getIntervalMs());

        // a favorite stored before its newest chapter came out
        Manga stored = new Manga();
        // The favorite is stored with only Capítulo 0, so the service's check is expected to find
        // a newer chapter.
        stored.name = "Policía de Barrio";
        stored.link = "http://es.ninemanga.com/manga/policia-de-barrio.html";
        stored.chapters.add(new Manga.Chapter());
        stored.chapters.get(0).name = "Capítulo 0";
        MangaStore.writeManga(stored);
        MangaUtils.getStore(activity).putString("FAVORITES", "Policía de Barrio");

        // the alarm goes off: receiver, then the service it starts
        Application app = RuntimeEnvironment.getApplication();
        alarms().fireAlarm(alarm);
        // Idling the main looper lets the fired broadcast run. The service it starts is only
        // recorded, so the last started intent is run by hand through handleIntent.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        java.util.List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent service = started.get(started.size() - 1);
        assertEquals(NotificationIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationIntentService.class, service).handleIntent();

        // The service posts notification id 1 with the manga's name as text and marks the stored
        // copy new.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertNotNull(notification);
        assertEquals("Policía de Barrio", shadowOf(notification).getContentText().toString());
        assertTrue(MangaStore.readManga("Policía de Barrio").isNew);

        // turning it off cancels the alarm; a boot re-arms it only while it is on
        ((SwitchButton) SettingsTest.row(list, 3).findViewById(R.id.switchButton)).setChecked(false);
        assertNull(alarms().peekNextScheduledAlarm());
        // With the setting off, a boot schedules nothing. After saveNotification stores it on, the
        // same boot intent schedules an alarm again.
        new NotificationServiceStarterReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(alarms().peekNextScheduledAlarm());
        MangaUtils.saveNotification(app, true);
        new NotificationServiceStarterReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alarms().peekNextScheduledAlarm());
    }
}
