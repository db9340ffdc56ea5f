/*
 * Tests chapter downloads end to end, through the screens and the stored manga records.
 * downloadChapters drives the picker from the detail screen, and storeDownload writes a manga with
 * one chapter and some page files straight into the store and the DOWNLOAD list. holdingSite and
 * running let a test keep downloads blocked and count their live threads. The tests cover a picked
 * chapter downloading, pause and resume from the downloads list (drawer row 2), the limit of two
 * running downloads, stopping a queued download from the detail screen, and rebuilding download
 * state from the files found at start.
 */
package com.norlerio.manga_en_espanol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.norlerio.manga_en_espanol.activity.AddDownloadActivity;
import com.norlerio.manga_en_espanol.activity.DetailActivity;
import com.norlerio.manga_en_espanol.activity.MainActivity;
import com.norlerio.manga_en_espanol.common.Manga;
import com.norlerio.manga_en_espanol.common.MangaStore;
import com.norlerio.manga_en_espanol.common.MangaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /** From the detail screen: the picker, the chosen chapters confirmed, the result handed back. */
    static void downloadChapters(DetailActivity detail, int... rows) {
        detail.findViewById(R.id.btnDownload).performClick();
        // The click must start the picker for result. Its intent is used to build the picker and
        // later to route the result back.
        Intent picker = shadowOf(detail).getNextStartedActivityForResult().intent;
        ActivityController<AddDownloadActivity> controller = Robolectric.buildActivity(AddDownloadActivity.class, picker).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.lstChapters);
        for (int row : rows)
            list.setItemChecked(row, true);
        controller.get().findViewById(R.id.btnOk).performClick();
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        // The result is replayed to the detail screen with null data, so the detail screen can
        // learn the choice only from what the picker saved.
        shadowOf(detail).receiveResult(picker, Activity.RESULT_OK, null);
    }

    static Manga.Chapter chapter(String manga, String chapter) {
        // Reads the stored manga again on each call and returns the first chapter with that name,
        // or null when none matches.
        for (Manga.Chapter c : MangaStore.readManga(manga).chapters)
            if (c.name.equals(chapter)) return c;
        return null;
    }

    static File chapterFolder(String folder) {
        return new File(MangaUtils.storagePath, folder);
    }

    /**
     * Stores a manga of the site with one chapter of the given pages as the download code leaves
     * it: pages listed, the first filesOnDisk of them saved in storage.
     */
    static Manga storeDownload(String name, String id, String updateDate, int status, int pages, int filesOnDisk) throws Exception {
        Manga manga = new Manga();
        manga.name = name;
        manga.link = "http://es.ninemanga.com/manga/" + id + ".html";
        manga.updateDate = updateDate;
        Manga.Chapter chapter = new Manga.Chapter();
        chapter.name = "Capítulo 1";
        chapter.link = "http://es.ninemanga.com/chapter/" + id + "/1-1.html";
        chapter.downloadStatus = status;
        for (int i = 1; i <= pages; i++) {
            Manga.MangaPage page = new Manga.MangaPage();
            // Page names drop non-word characters, and \w covers ASCII only, so page 3 of Balón de
            // Oro is BalndeOro/Captulo1/3.jpg.
            page.name = name.replaceAll("[^\\w]", "") + "/Captulo1/" + i + ".jpg";
            page.imgLink = "http://es.ninemanga.com/files/" + id + "/1/" + i + ".jpg";
            chapter.pages.add(page);
            // Only the first filesOnDisk pages get an empty file. With pages 5 and filesOnDisk 3,
            // files 1 to 3 exist and files 4 and 5 do not.
            if (i <= filesOnDisk) {
                File file = new File(MangaUtils.storagePath, page.name);
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        }
        // downloadNumber is set to the number of files written, matching what is on disk.
        chapter.downloadNumber = filesOnDisk;
        manga.chapters.add(chapter);
        MangaStore.writeManga(manga);
        // The name is appended to the stored DOWNLOAD list without a duplicate check, so calling
        // this twice for one name lists it twice.
        java.util.ArrayList<String> downloads = MangaUtils.getStore().getStringList("DOWNLOAD");
        downloads.add(name);
        MangaUtils.getStore().putStringList("DOWNLOAD", downloads);
        return manga;
    }

    @Test
    public void chosenChaptersAreDownloadedIntoStorage() throws Exception {
        MainActivity activity = AppHost.startApp().get();
        BrowseTest.waitForRows(activity, R.id.mangaList, 5);
        final DetailActivity detail = DetailTest.openDetail(activity, "El Faro del Norte");
        DetailTest.waitForChapters(detail);

        // Picks picker row 0. The manga must join DOWNLOAD, and its chapter Capítulo 3 must reach
        // status 2 with 12 files, while Capítulo 2 was not picked and stays at 0.
        downloadChapters(detail, 0);
        assertEquals(Arrays.asList("El Faro del Norte"), MangaUtils.getStore(activity).getStringList("DOWNLOAD"));

        AppHost.waitFor(() -> chapter("El Faro del Norte", "Capítulo 3").downloadStatus == 2);
        Manga.Chapter done = chapter("El Faro del Norte", "Capítulo 3");
        assertEquals(12, done.downloadNumber);
        assertEquals("ElFarodelNorte/Captulo3/12.jpg", done.pages.get(11).name);
        assertEquals(12, chapterFolder("ElFarodelNorte/Captulo3").list().length);
        assertEquals(0, chapter("El Faro del Norte", "Capítulo 2").downloadStatus);

        // the detail screen polls the progress
        AppHost.waitFor(() -> "100%".equals(((TextView) detail.findViewById(R.id.txtPercent)).getText().toString()));
        ListView chapters = DetailTest.chapters(detail);
        // The row shows saved pages over total pages.
        assertEquals("12/12", ((TextView) chapters.getAdapter().getView(0, null, chapters).findViewById(R.id.txtDownload)).getText().toString());
        // and once the download has ended, the button offers to download again
        AppHost.waitFor(() -> Integer.valueOf(0).equals(detail.findViewById(R.id.btnDownload).getTag()));
        assertEquals("", ((TextView) detail.findViewById(R.id.txtPercent)).getText().toString());
    }

    @Test
    public void downloadsPauseAndResumeFromTheDownloadsScreen() throws Exception {
        final MainActivity activity = AppHost.startApp().get();
        // A chosen chapter with no pages listed and no files, so the download has to fetch the
        // page list first.
        storeDownload("Balón de Oro", "balon-de-oro", "Dec 05, 2026", 1, 0, 0);
        BrowseTest.selectDrawerRow(activity, 2);
        BrowseTest.waitForRows(activity, R.id.mangaList, 1);

        ListView list = BrowseTest.list(activity, R.id.mangaList);
        android.widget.ImageButton button = (android.widget.ImageButton) list.getAdapter().getView(0, null, list).findViewById(R.id.btnDownload);
        assertEquals(0, button.getTag());
        button.performClick();
        // The download may already have finished right after the tap, which is why status 2 also
        // passes.
        assertTrue(MangaStore.readManga("Balón de Oro").isDownloading || chapter("Balón de Oro", "Capítulo 1").downloadStatus == 2);
        // The thread is taken before the second tap so the test can join it after the pause.
        Thread paused = AppHost.downloads().get("Balón de Oro");
        // The second tap pauses: the tag goes back to 0 and the manga is no longer tracked, but
        // the thread runs until it stops. After join, the active count must be 0 and the
        // downloading flag must be off.
        button.performClick();
        assertEquals(0, button.getTag());
        assertTrue(MangaUtils.isNotTracked("Balón de Oro"));
        paused.join();
        assertEquals(0, MangaUtils.activeDownloads);
        assertFalse(MangaStore.readManga("Balón de Oro").isDownloading);

        // The third tap resumes the download, which ends with five files in the chapter folder.
        button.performClick();
        AppHost.waitFor(() -> chapter("Balón de Oro", "Capítulo 1").downloadStatus == 2);
        assertEquals(5, chapterFolder("BalndeOro/Captulo1").list().length);
        AppHost.waitFor(() -> "Descargados: 1/1 capítulos".equals(((TextView) BrowseTest.list(activity, R.id.mangaList)
                .getAdapter().getView(0, null, BrowseTest.list(activity, R.id.mangaList)).findViewById(R.id.txtDownload)).getText().toString()));
    }

    static void tapDownloadButton(MainActivity activity, String manga) {
        ListView list = BrowseTest.list(activity, R.id.mangaList);
        list.getAdapter().getView(BrowseTest.names(list).indexOf(manga), null, list).findViewById(R.id.btnDownload).performClick();
    }

    /** The download threads started so far that still run, a paused one included. */
    static long running(Set<Thread> seen) {
        // seen keeps every thread observed so far, so a thread that has left AppHost.downloads but
        // is still alive is still counted.
        seen.addAll(AppHost.downloads().values());
        return seen.stream().filter(Thread::isAlive).count();
    }

    /** A site that accepts every request into waiting and answers none. */
    static ServerSocket holdingSite(List<Socket> waiting) throws IOException {
        // Port 0 takes a free port. The socket is bound to loopback with a backlog of 50.
        ServerSocket site = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) waiting.add(site.accept());
            } catch (IOException closed) { }
        }).start();
        return site;
    }

    @Test
    public void atMostTwoDownloadsRunAndEachFreesItsSlotOnce() throws Exception {
        final MainActivity activity = AppHost.startApp().get();
        // All five pages are already on disk, so this first round only brings both manga to status
        // 2 and frees their slots.
        storeDownload("Balón de Oro", "balon-de-oro", "Dec 05, 2026", 1, 5, 5);
        storeDownload("Supervivientes", "supervivientes", "May 09, 2026", 1, 5, 5);
        BrowseTest.selectDrawerRow(activity, 2);
        BrowseTest.waitForRows(activity, R.id.mangaList, 2);
        tapDownloadButton(activity, "Balón de Oro");
        tapDownloadButton(activity, "Supervivientes");
        AppHost.waitFor(() -> MangaUtils.activeDownloads == 0 && chapter("Supervivientes", "Capítulo 1").downloadStatus == 2);

        // new chapters queued from a site that keeps every request waiting
        List<Socket> waiting = new CopyOnWriteArrayList<>();
        ServerSocket site = holdingSite(waiting);
        storeDownload("Corazón de Acero", "corazon-de-acero", "Dec 12, 2026", 1, 0, 0);
        for (String name : new String[]{"Balón de Oro", "Supervivientes", "Corazón de Acero"}) {
            Manga manga = MangaStore.readManga(name);
            Manga.Chapter chapter = new Manga.Chapter();
            chapter.name = "Capítulo 2";
            // The new chapters link to the holding site's port, so their list fetch never gets an
            // answer and each download holds a slot.
            chapter.link = "http://es.ninemanga.com:" + site.getLocalPort() + "/chapter/x/2-1.html";
            chapter.downloadStatus = 1;
            manga.chapters.add(chapter);
            MangaStore.writeManga(manga);
        }
        BrowseTest.selectDrawerRow(activity, 2);
        BrowseTest.waitForRows(activity, R.id.mangaList, 3);
        Set<Thread> seen = new HashSet<>();
        tapDownloadButton(activity, "Corazón de Acero");
        tapDownloadButton(activity, "Balón de Oro");
        tapDownloadButton(activity, "Supervivientes");
        // Tapped in the order Corazón, Balón, Supervivientes. Two waiting connections mean the
        // first two are held, and the third must have no running thread.
        AppHost.waitFor(() -> waiting.size() >= 2);
        assertEquals(2, running(seen));
        assertTrue(MangaUtils.isThreadFinished("Supervivientes"));

        // a paused download keeps its slot until it stops
        tapDownloadButton(activity, "Balón de Oro");
        // A paused download's thread has not ended, so two threads are still alive and
        // Supervivientes stays queued.
        assertEquals(2, running(seen));
        assertTrue(MangaUtils.isThreadFinished("Supervivientes"));

        // Closing the server and every waiting socket ends the blocked requests, so the held
        // downloads stop and the queued one gets its turn.
        site.close();
        for (Socket socket : waiting) socket.close();
        AppHost.waitFor(() -> running(seen) == 0 && MangaUtils.activeDownloads == 0);
        // the queued download got its turn
        assertFalse(MangaStore.readManga("Supervivientes").isDownloading);
    }

    @Test
    public void aDownloadStoppedOnTheDetailScreenIsStoredAsStopped() throws Exception {
        final MainActivity activity = AppHost.startApp().get();
        BrowseTest.waitForRows(activity, R.id.mangaList, 5);
        DetailActivity detail = DetailTest.openDetail(activity, "El Faro del Norte");
        DetailTest.waitForChapters(detail);

        // both slots taken by downloads from a site that keeps every request waiting
        List<Socket> waiting = new CopyOnWriteArrayList<>();
        ServerSocket site = holdingSite(waiting);
        // The two held downloads take both slots before the detail screen's chapter is picked.
        for (String[] held : new String[][]{{"Balón de Oro", "balon-de-oro"}, {"Supervivientes", "supervivientes"}}) {
            Manga manga = storeDownload(held[0], held[1], "Dec 05, 2026", 1, 0, 0);
            manga.chapters.get(0).link = "http://es.ninemanga.com:" + site.getLocalPort() + "/chapter/x/1-1.html";
            MangaStore.writeManga(manga);
        }
        BrowseTest.selectDrawerRow(activity, 2);
        BrowseTest.waitForRows(activity, R.id.mangaList, 2);
        Set<Thread> seen = new HashSet<>();
        tapDownloadButton(activity, "Balón de Oro");
        tapDownloadButton(activity, "Supervivientes");
        AppHost.waitFor(() -> waiting.size() >= 2);
        assertEquals(2, running(seen));

        downloadChapters(detail, 0);
        // Picked while both slots are taken, the detail button's tag reads 2. Tapping it stops the
        // download, which sets the tag to 0 and clears the flag.
        assertEquals(2, detail.findViewById(R.id.btnDownload).getTag());
        detail.findViewById(R.id.btnDownload).performClick();
        assertEquals(0, detail.findViewById(R.id.btnDownload).getTag());
        assertFalse(MangaStore.readManga("El Faro del Norte").isDownloading);

        BrowseTest.selectDrawerRow(activity, 2);
        BrowseTest.waitForRows(activity, R.id.mangaList, 3);
        ListView list = BrowseTest.list(activity, R.id.mangaList);
        int row = BrowseTest.names(list).indexOf("El Faro del Norte");
        // Both the downloads list row and a newly opened detail screen read the stored state and
        // show tag 0.
        assertEquals(0, list.getAdapter().getView(row, null, list).findViewById(R.id.btnDownload).getTag());
        assertEquals(0, DetailTest.openDetail(activity, "El Faro del Norte").findViewById(R.id.btnDownload).getTag());

        site.close();
        for (Socket socket : waiting) socket.close();
        AppHost.waitFor(() -> running(seen) == 0 && MangaUtils.activeDownloads == 0);
        assertFalse(MangaStore.readManga("El Faro del Norte").isDownloading);
        // After the held downloads end, the stopped manga must not have started from the queue. It
        // is not downloading, and Capítulo 3 stays at status 1.
        assertEquals(1, chapter("El Faro del Norte", "Capítulo 3").downloadStatus);
    }

    @Test
    public void startRestoresTheDownloadStateFromTheFilesInStorage() throws Exception {
        MainActivity activity = AppHost.startApp().get();
        // Stored as done (status 2) but with only 3 of 5 files, so start-up must set it back to 1
        // with downloadNumber 3.
        storeDownload("Balón de Oro", "balon-de-oro", "Dec 05, 2026", 2, 5, 3);
        // Chosen (status 1) with all five files present, which start-up must mark as 2.
        storeDownload("Supervivientes", "supervivientes", "May 09, 2026", 1, 5, 5);
        // a download cut off with two of its four pages saved
        Manga interrupted = storeDownload("Corazón de Acero", "corazon-de-acero", "Dec 12, 2026", 1, 4, 2);
        // The downloading flag is stored as set, so the restart resumes this download and fetches
        // the two missing pages.
        interrupted.isDownloading = true;
        MangaStore.writeManga(interrupted);

        // A second startApp runs the start-up pass over the stored records.
        AppHost.startApp();
        AppHost.waitFor(() -> chapter("Supervivientes", "Capítulo 1").downloadStatus == 2);
        AppHost.waitFor(() -> chapter("Corazón de Acero", "Capítulo 1").downloadStatus == 2);
        assertEquals(4, chapterFolder("CorazndeAcero/Captulo1").list().length);
        Manga.Chapter partial = chapter("Balón de Oro", "Capítulo 1");
        assertEquals(1, partial.downloadStatus);
        assertEquals(3, partial.downloadNumber);
        assertEquals(5, chapter("Supervivientes", "Capítulo 1").downloadNumber);
        // The rebuilt manga also gets a non-empty storage value.
        assertTrue(!MangaStore.readManga("Balón de Oro").storage.isEmpty());
    }
}
