/*
 * Drives the Descargas screen and the detail screen's storage dialog, then checks what is left on
 * disk and in the store afterwards. Each test launches the app through AppHost and seeds downloads
 * with DownloadTest helpers. It moves between screens with BrowseTest's drawer and list helpers.
 * It polls with AppHost.waitFor until lists and files reach the expected state, instead of
 * asserting at once.
 */
package com.norlerio.manga_en_espanol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.norlerio.manga_en_espanol.activity.DetailActivity;
import com.norlerio.manga_en_espanol.activity.DownloadFragment;
import com.norlerio.manga_en_espanol.activity.MainActivity;
import com.norlerio.manga_en_espanol.common.MangaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadsScreenTest {

    @Test
    public void downloadsAreListedSortedAndDeletedWithTheirFiles() throws Exception {
        final MainActivity activity = AppHost.startApp().get();
        // Both mangas are stored before the Descargas row is opened, so the first list load
        // already sees them. Their update dates, May 09 and Dec 05 of the same year, decide the
        // time sort below.
        DownloadTest.storeDownload("Supervivientes", "supervivientes", "May 09, 2026", 2, 5, 5);
        DownloadTest.storeDownload("Balón de Oro", "balon-de-oro", "Dec 05, 2026", 2, 5, 5);

        // Drawer row 2 is the Descargas screen, as the title check confirms. Unsorted, the list
        // follows storing order: Supervivientes, stored first, comes before Balón de Oro.
        BrowseTest.selectDrawerRow(activity, 2);
        BrowseTest.waitForRows(activity, R.id.mangaList, 2);
        assertEquals("Descargas", activity.getSupportActionBar().getTitle());
        ListView list = BrowseTest.list(activity, R.id.mangaList);
        assertEquals("[Supervivientes, Balón de Oro]", BrowseTest.names(list).toString());
        // The progress text is read by calling the adapter's getView for row 0 directly, with no
        // laid-out row needed.
        assertEquals("Descargados: 1/1 capítulos",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtDownload)).getText().toString());

        // newest update first
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sortTime));
        AppHost.waitFor(() -> BrowseTest.names(BrowseTest.list(activity, R.id.mangaList)).toString().equals("[Balón de Oro, Supervivientes]"));

        // The fragment in R.id.container is the Descargas screen. Edit and confirm are sent to it
        // directly, while the sort item above goes through the activity.
        DownloadFragment downloads = (DownloadFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        downloads.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        list = BrowseTest.list(activity, R.id.mangaList);
        // In edit mode a row click marks that manga. The index is looked up by name because the
        // time sort has just changed the order.
        list.getAdapter().getView(BrowseTest.names(list).indexOf("Supervivientes"), null, list).performClick();
        downloads.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        AppHost.waitFor(() -> BrowseTest.names(BrowseTest.list(activity, R.id.mangaList)).size() == 1);

        // Confirming removes Supervivientes from the DOWNLOAD list, empties its chapter folder and
        // resets its stored chapter to downloadNumber 0 with no pages.
        assertEquals(Arrays.asList("Balón de Oro"), MangaUtils.getStore(activity).getStringList("DOWNLOAD"));
        assertEquals(0, DownloadTest.chapterFolder("Supervivientes").list().length);
        assertEquals(0, DownloadTest.chapter("Supervivientes", "Capítulo 1").downloadNumber);
        assertTrue(DownloadTest.chapter("Supervivientes", "Capítulo 1").pages.isEmpty());
        // Balón de Oro keeps all five files. Folder names drop spaces and accented letters, so
        // Balón de Oro / Capítulo 1 lives in BalndeOro/Captulo1.
        assertEquals(5, DownloadTest.chapterFolder("BalndeOro/Captulo1").list().length);
    }

    /**
     * Runs with a Spanish device configuration while the stored dates keep English month
     * abbreviations. The newest-first order is still expected, so the dates must be read
     * regardless of the device language.
     */
    @Test
    @Config(qualifiers = "es-rES")
    public void dateSortsReadTheSiteDatesOnASpanishDevice() throws Exception {
        final MainActivity activity = AppHost.startApp().get();
        DownloadTest.storeDownload("Supervivientes", "supervivientes", "Aug 14, 2026", 2, 5, 5);
        DownloadTest.storeDownload("Balón de Oro", "balon-de-oro", "Nov 18, 2026", 2, 5, 5);
        MangaUtils.getStore(activity).putStringList("FAVORITES", new ArrayList<>(Arrays.asList("Supervivientes", "Balón de Oro")));
        // OTHER_SORT 2 is set before either screen opens, and both Favoritos and Descargas are
        // expected to show newest first with it. FavoritesTest shows the A-Z sort storing 1 under
        // the same key.
        activity.getSharedPreferences("MangaInfo", 0).edit().putInt("OTHER_SORT", 2).commit();

        // Favoritos, then Descargas: newest update first
        for (int row : new int[]{1, 2}) {
            // Each drawer row is opened in turn on the same activity and must reach the same order
            // on its own.
            BrowseTest.selectDrawerRow(activity, row);
            AppHost.waitFor(() -> BrowseTest.names(BrowseTest.list(activity, R.id.mangaList)).toString().equals("[Balón de Oro, Supervivientes]"));
        }
    }

    /**
     * Downloads two chapters one after another from the detail screen, then uses the storage
     * dialog twice. Its neutral button removes only the latest pick, and its positive button
     * removes the rest.
     */
    @Test
    public void detailStorageButtonDeletesTheSelectedChaptersOrAll() throws Exception {
        MainActivity activity = AppHost.startApp().get();
        BrowseTest.waitForRows(activity, R.id.mangaList, 5);
        DetailActivity detail = DetailTest.openDetail(activity, "Corazón de Acero");
        DetailTest.waitForChapters(detail);
        // The waits show index 0 is Capítulo 4 and index 1 is Capítulo 3, so the list runs newest
        // first. Each download is awaited until downloadStatus reaches 2 before the next starts,
        // so the second pick holds one chapter.
        DownloadTest.downloadChapters(detail, 0);
        AppHost.waitFor(() -> DownloadTest.chapter("Corazón de Acero", "Capítulo 4").downloadStatus == 2);
        DownloadTest.downloadChapters(detail, 1);
        AppHost.waitFor(() -> DownloadTest.chapter("Corazón de Acero", "Capítulo 3").downloadStatus == 2);
        // Capítulo 3 holds four files once its download is through.
        assertEquals(4, DownloadTest.chapterFolder("CorazndeAcero/Captulo3").list().length);

        // the chapters picked last time are the selected ones
        detail.findViewById(R.id.btnStorage).performClick();
        // BUTTON_NEUTRAL deletes only the selection, here Capítulo 3 from the second download, and
        // Capítulo 4 must still exist.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.waitFor(() -> !DownloadTest.chapterFolder("CorazndeAcero/Captulo3").exists());
        assertTrue(DownloadTest.chapterFolder("CorazndeAcero/Captulo4").exists());

        detail.findViewById(R.id.btnStorage).performClick();
        // BUTTON_POSITIVE deletes every chapter. The manga folder ends empty, the name leaves
        // DOWNLOAD, and Capítulo 4's downloadNumber drops to 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !DownloadTest.chapterFolder("CorazndeAcero/Captulo4").exists());
        assertEquals(0, DownloadTest.chapterFolder("CorazndeAcero").list().length);
        assertFalse(MangaUtils.getStore(activity).getStringList("DOWNLOAD").contains("Corazón de Acero"));
        assertEquals(0, DownloadTest.chapter("Corazón de Acero", "Capítulo 4").downloadNumber);
    }
}
