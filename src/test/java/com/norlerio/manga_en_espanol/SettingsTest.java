/*
 * Tests the settings screen opened from drawer row 4. The helpers lay out the whole ListView so
 * every row exists as a child, read a row's item_value text, and click a row as the list itself
 * would. The tests cover saving switches and spinner choices through MangaUtils, the data-size row
 * with its clear dialog that removes downloads, and moving the data to a second storage.
 * SettingsLinksTest reuses openSettings, value and click.
 */
package com.norlerio.manga_en_espanol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.norlerio.manga_en_espanol.activity.MainActivity;
import com.norlerio.manga_en_espanol.common.MangaUtils;
import com.norlerio.manga_en_espanol.common.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens the settings from the drawer and waits for the data size. */
    static ListView openSettings(MainActivity activity) throws Exception {
        BrowseTest.selectDrawerRow(activity, 4);
        final ListView list = (ListView) activity.findViewById(R.id.listSetting);
        // Row 6 shows ...KB until the data size is known, so waiting for any other text makes
        // later reads of row 6 see a real size.
        AppHost.waitFor(() -> !"...KB".equals(value(list, 6)));
        return list;
    }

    /** A row of the list, laid out tall enough to hold them all. */
    static View row(ListView list, int position) {
        // A ListView only creates children for rows that fit. Laying it out 10000 px tall makes
        // every row a child, so getChildAt(position) is the row at that adapter position while the
        // list is scrolled to the top.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 10000);
        return list.getChildAt(position);
    }

    static String value(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.item_value)).getText().toString();
    }

    static void click(ListView list, int position) {
        // performItemClick calls the list's item click listener with the row's view and position,
        // as a tap would; the id passed is 0.
        list.performItemClick(row(list, position), position, 0);
    }

    @Test
    public void switchesAndChoicesAreSaved() throws Exception {
        MainActivity activity = AppHost.startApp().get();
        ListView list = openSettings(activity);
        assertEquals("Ajustes", activity.getSupportActionBar().getTitle());
        assertEquals("2.4.0", value(list, 17));

        // The orientation button both saves the choice and applies it to the running activity.
        row(list, 0).findViewById(R.id.btnLandscape).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, MangaUtils.getScreenOrientation(activity));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        Spinner screen = (Spinner) row(list, 1).findViewById(R.id.spinner);
        screen.setSelection(2);
        // Spinner selection is delivered through the main looper, so the looper is idled before
        // the saved value is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, MangaUtils.getDefaultScreen(activity));

        ((SwitchButton) row(list, 2).findViewById(R.id.switchButton)).setChecked(true);
        ((SwitchButton) row(list, 4).findViewById(R.id.switchButton)).setChecked(true);
        ((SwitchButton) row(list, 8).findViewById(R.id.switchButton)).setChecked(true);
        assertTrue(MangaUtils.isAdultContent(activity));
        assertTrue(MangaUtils.isZoomControls(activity));
        assertTrue(MangaUtils.isAutoDelete(activity));

        // the next start opens the chosen screen
        MainActivity next = AppHost.startApp().get();
        assertEquals("Descargas", next.getSupportActionBar().getTitle());
    }

    @Test
    public void dataSizeIsShownAndClearedWithTheDownloads() throws Exception {
        MainActivity activity = AppHost.startApp().get();
        DownloadTest.storeDownload("Balón de Oro", "balon-de-oro", "Dec 05, 2026", 2, 5, 5);
        // One 2048-byte page file is written into the stored download, and row 6 reports it as 2
        // KB.
        new java.io.FileOutputStream(new File(DownloadTest.chapterFolder("BalndeOro/Captulo1"), "1.jpg")).write(new byte[2048]);
        final ListView list = openSettings(activity);
        assertEquals("2 KB", value(list, 6));

        click(list, 6);
        // Clearing is confirmed through the dialog's positive button; the row then has to be
        // polled until it shows 0 bytes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> "0 bytes".equals(value(list, 6)));
        assertFalse(DownloadTest.chapterFolder("BalndeOro").exists());
        assertTrue(MangaUtils.getStore(activity).getStringList("DOWNLOAD").isEmpty());
        assertEquals(0, DownloadTest.chapter("Balón de Oro", "Capítulo 1").downloadStatus);
    }

    @Test
    public void anotherStorageIsOfferedAndTheDataMovesToIt() throws Exception {
        MainActivity activity = AppHost.startApp().get();
        // a device with a memory card
        File card = new File(activity.getExternalFilesDir(null).getParentFile(), "sdcard1");
        // registerStats gives the card folder a size, so the storage row can show a used / total
        // line. Adding the entry to the static MangaUtils.storages list makes it the second
        // choice.
        ShadowStatFs.registerStats(card, 100000, 50000, 50000);
        MangaUtils.storages.add(new Storage.StorageEntry("SD1", card.getPath(), false));
        DownloadTest.storeDownload("Balón de Oro", "balon-de-oro", "Dec 05, 2026", 2, 5, 5);
        new java.io.FileOutputStream(new File(DownloadTest.chapterFolder("BalndeOro/Captulo1"), "1.jpg")).write(new byte[2048]);
        final ListView list = openSettings(activity);

        Spinner storage = (Spinner) row(list, 7).findViewById(R.id.spinner);
        assertEquals(2, storage.getAdapter().getCount());
        assertEquals("Interna", storage.getSelectedItem());
        assertEquals("SD1", storage.getAdapter().getItem(1));
        assertTrue(((TextView) row(list, 7).findViewById(R.id.storageInfo)).getText().toString().contains(" / "));

        // The old path is kept so the test can wait until the move has removed it.
        String oldPath = MangaUtils.storagePath;
        storage.setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Choosing SD1 asks for confirmation first; once confirmed, the data is moved and the old
        // folder disappears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !new File(oldPath).exists());
        assertEquals("SD1", MangaUtils.getStoragePath(activity, true));
        assertTrue(MangaUtils.storagePath.startsWith(card.getPath()));
        assertEquals(5, DownloadTest.chapterFolder("BalndeOro/Captulo1").list().length);
    }
}
