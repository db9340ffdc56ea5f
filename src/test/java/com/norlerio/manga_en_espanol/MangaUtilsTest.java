/*
 * Tests static MangaUtils rules without launching the app. Covered are merging stored data into a
 * shown manga, genre filtering by blocked tags, path joining, backup import, update checks and the
 * download percentage. Fixtures come from MangaStoreTest's builders. AppHost resets process state
 * around each test and starts the servers before the update check.
 */
package com.norlerio.manga_en_espanol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.TextView;

import com.norlerio.manga_en_espanol.common.Manga;
import com.norlerio.manga_en_espanol.common.MangaStore;
import com.norlerio.manga_en_espanol.common.MangaUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The rules under the lists, the detail screen, the downloads and the backup. */
@RunWith(RobolectricTestRunner.class)
public class MangaUtilsTest {

    /**
     * AppHost.resetProcess runs both before and after each test, so every test starts and ends
     * from the reset state.
     */
    @Before
    public void store() {
        MangaUtils.initStore(RuntimeEnvironment.getApplication());
        MangaUtils.currentActivity = Robolectric.setupActivity(Activity.class);
        AppHost.resetProcess();
    }

    @After
    public void resetTags() {
        AppHost.resetProcess();
    }

    @Test
    public void refreshChaptersTakesTheStoredChaptersAndKeepsTheSelection() {
        Manga stored = MangaStoreTest.manga("Supervivientes", "Capítulo 2", "Capítulo 1");
        stored.desc = "Tras la gran ola";
        stored.isNew = true;
        stored.chapters.get(1).downloadStatus = 2;
        MangaStore.writeManga(stored);

        Manga shown = MangaStoreTest.manga("Supervivientes", "Capítulo 3", "Capítulo 1");
        shown.chapters.get(1).selected = true;
        // refreshChapters fills the shown object in place and returns it. desc, isNew and the
        // stored download status come from the store. The shown chapter order and selected flag
        // stay, so the unstored Capítulo 3 remains first.
        Manga refreshed = MangaUtils.refreshChapters(shown);
        assertSame(shown, refreshed);
        assertEquals("Tras la gran ola", refreshed.desc);
        assertTrue(refreshed.isNew);
        assertEquals(2, refreshed.chapters.get(1).downloadStatus);
        assertTrue(refreshed.chapters.get(1).selected);
        assertEquals("Capítulo 3", refreshed.chapters.get(0).name);

        // without chapters of its own, a manga takes all the stored ones
        assertEquals(2, MangaUtils.refreshChapters(MangaStoreTest.manga("Supervivientes")).chapters.size());
        assertEquals(2, MangaUtils.fillChapterDetails(MangaStoreTest.manga("Supervivientes")).chapters.size());
        assertEquals(2, MangaUtils.fillMissingChapters(MangaStoreTest.manga("Supervivientes")).chapters.size());
    }

    @Test
    public void blockedTagsFilterGenresAndPathsAreJoinedClean() {
        // An empty genre string is refused even with nothing blocked. Once blockedTags holds
        // Gore;Ecchi, Gore alone refuses Terror, Gore.
        assertFalse(MangaUtils.areGenresAllowed(""));
        assertTrue(MangaUtils.areGenresAllowed("Terror, Gore"));
        MangaUtils.blockedTags = "Gore;Ecchi";
        assertFalse(MangaUtils.areGenresAllowed("Terror, Gore"));
        assertTrue(MangaUtils.areGenresAllowed("Deporte"));

        // joinPaths drops spaces and letters such as ñ from each part and collapses doubled
        // slashes. So Manga en Español becomes MangaenEspaol, and /sdcard/ plus /b meet at one
        // slash.
        assertEquals("/sdcard/MangaenEspaol/MangaDownload", MangaUtils.joinPaths("/sdcard", "Manga en Español", "MangaDownload"));
        assertEquals("/sdcard/a/b", MangaUtils.joinPaths("/sdcard/", "a", "/b"));
    }

    @Test
    public void importedBackupMergesListsAndMangas() {
        MangaUtils.getStore().putString("FAVORITES", "Corazón de Acero");
        Manga stored = MangaStoreTest.manga("Noche de Mafia", "Capítulo 1");
        stored.chapters.get(0).isRead = true;
        MangaStore.writeManga(stored);

        // The backup repeats Corazón de Acero and adds Noche de Mafia; the merge keeps the
        // existing favorite first with no duplicate. Noche de Mafia gains views and a second
        // chapter but keeps its stored read flag. Balón de Oro, never stored before, is written as
        // imported.
        MangaUtils.importBackupXml("<map>\n"
                + "<string name=\"FAVORITES\">Noche de Mafia\u201a\u2017\u201aCorazón de Acero</string>\n"
                + "<string name=\"RECENT\">Noche de Mafia</string>\n"
                + "<string name=\"MANGA-Noche de Mafia\">{\"Name\":\"Noche de Mafia\",\"Views\":\"9800\",\"ChapterList\":[{\"Name\":\"Capítulo 1\"},{\"Name\":\"Capítulo 2\"}]}</string>\n"
                + "<string name=\"MANGA-Balón de Oro\">{\"Name\":\"Balón de Oro\"}</string>\n"
                + "</map>\n", false);

        assertEquals(Arrays.asList("Corazón de Acero", "Noche de Mafia"), MangaUtils.getStore().getStringList("FAVORITES"));
        assertEquals(Arrays.asList("Noche de Mafia"), MangaUtils.getStore().getStringList("RECENT"));
        Manga merged = MangaStore.readManga("Noche de Mafia");
        assertEquals("9800", merged.views);
        assertEquals(2, merged.chapters.size());
        assertTrue(merged.chapters.get(0).isRead);
        assertEquals("Balón de Oro", MangaStore.readManga("Balón de Oro").name);
    }

    @Test
    public void updateCheckFlagsANewChapterOnlyOnce() throws Exception {
        AppHost.startServers();
        Manga current = MangaStoreTest.manga("Balón de Oro", "Capítulo 2", "Capítulo 1");
        current.link = "http://es.ninemanga.com/manga/balon-de-oro.html";
        MangaStore.writeManga(current);
        // With both chapters already stored there is no update, yet the check leaves Dec 05, 2026
        // in the stored chapter field.
        assertFalse(MangaUtils.checkMangaUpdate("Balón de Oro"));
        assertEquals("Dec 05, 2026", MangaStore.readManga("Balón de Oro").chapter);

        Manga behind = MangaStoreTest.manga("Balón de Oro", "Capítulo 1");
        behind.link = current.link;
        MangaStore.writeManga(behind);
        // With only Capítulo 1 stored, the check reports an update and sets isNew.
        assertTrue(MangaUtils.checkMangaUpdate("Balón de Oro"));
        assertTrue(MangaStore.readManga("Balón de Oro").isNew);

        // an unknown manga or an unreachable page is no update
        assertFalse(MangaUtils.checkMangaUpdate("Nadie"));
    }

    @Test
    public void percentCountsTheSavedChaptersOfThoseChosen() throws Exception {
        // Statuses 2, 1, 1 and 0 give 33%: one chapter at status 2 out of the three with a
        // non-zero status, 33.3 shown as 33. The task runs on the thread pool, so the view is
        // polled until it has text.
        Manga manga = MangaStoreTest.manga("Corazón de Acero", "4", "3", "2", "1");
        manga.chapters.get(0).downloadStatus = 2;
        manga.chapters.get(1).downloadStatus = 1;
        manga.chapters.get(2).downloadStatus = 1;
        final TextView view = new TextView(RuntimeEnvironment.getApplication());
        new MangaUtils.PercentLoader(view).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga);
        AppHost.waitFor(() -> view.getText().length() > 0);
        assertEquals("33%", view.getText().toString());

        // A manga whose only chapter is at status 0 shows 0%, so a zero count of chosen chapters
        // still yields a value.
        new MangaUtils.PercentLoader(view).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MangaStoreTest.manga("Nadie", "1"));
        AppHost.waitFor(() -> view.getText().toString().equals("0%"));
    }
}
