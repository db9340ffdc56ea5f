/*
 * Runs ChapterDownloadTask through MangaUtils and checks what it stores in each manga record. The
 * @Before method starts the servers, prepares the store, sets a plain activity as
 * MangaUtils.currentActivity and points storagePath at MangaDownload under that activity's
 * external files folder. queue writes a manga that is flagged as downloading, with its first
 * chapter chosen (status 1). The tests cover page order across list pages fetched together, a
 * failing second list page, and runs that stop early, either untracked or on a full card.
 */
package com.norlerio.manga_en_espanol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norlerio.manga_en_espanol.common.ChapterDownloadTask;
import com.norlerio.manga_en_espanol.common.Manga;
import com.norlerio.manga_en_espanol.common.MangaStore;
import com.norlerio.manga_en_espanol.common.MangaUtils;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ChapterDownloadTaskTest {

    @Before
    public void device() throws Exception {
        AppHost.startServers();
        AppHost.prepareDevice();
        MangaUtils.initStore(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Kept in a static field that the full-card test reads back when it registers storage
        // stats.
        MangaUtils.currentActivity = activity;
        File root = activity.getExternalFilesDir(null);
        MangaUtils.saveStorageInfo(activity, new com.norlerio.manga_en_espanol.common.Storage.StorageEntry("Interna", root.getPath(), false));
        // Page names are relative to this folder, for example ElFarodelNorte/Captulo3/1.jpg.
        MangaUtils.storagePath = new File(root, "MangaDownload").getPath();
    }

    /** A manga queued for download: its newest chapter chosen, as the picker leaves it. */
    static void queue(String name, String id, String chapter) {
        // The chapter is named "Capítulo " plus the chapter number. Its link targets list page 1
        // of the chapter, the -1 suffix.
        Manga manga = MangaStoreTest.manga(name, "Capítulo " + chapter);
        manga.isDownloading = true;
        manga.chapters.get(0).link = "http://es.ninemanga.com/chapter/" + id + "/" + chapter + "-1.html";
        // Status 1 marks the chapter as chosen. Together with isDownloading it matches what the
        // picker leaves behind.
        manga.chapters.get(0).downloadStatus = 1;
        MangaStore.writeManga(manga);
    }

    @Test
    public void pagesFromConcurrentListPagesAreSavedInPageOrder() throws Exception {
        queue("El Faro del Norte", "el-faro-del-norte", "3");
        MangaUtils.startDownload("El Faro del Norte");
        AppHost.waitFor(() -> MangaUtils.isThreadFinished("El Faro del Norte"));

        Manga.Chapter chapter = MangaStore.readManga("El Faro del Norte").chapters.get(0);
        // Pages come from list pages fetched at the same time, yet they must be stored as 1 to 12
        // in order. The folder drops non-word characters, so "Capítulo 3" becomes Captulo3.
        assertEquals(12, chapter.pages.size());
        for (int i = 0; i < 12; i++)
            assertEquals("ElFarodelNorte/Captulo3/" + (i + 1) + ".jpg", chapter.pages.get(i).name);
        // Status 2 once every page is saved, with the manga's downloading flag cleared.
        assertEquals(2, chapter.downloadStatus);
        assertFalse(MangaStore.readManga("El Faro del Norte").isDownloading);
    }

    @Test
    public void aChapterWhoseListPageFailsStaysChosenWithNoPagesListed() throws Exception {
        // a site that answers the chapter's first list page and fails its second
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", exchange -> {
            // The first list page is fetched from the site's usual address and passed on as is.
            // Any other path gets a 500 with no body, because a length of -1 sends none.
            byte[] page = IOUtils.toByteArray(new URL("http://es.ninemanga.com/chapter/el-faro-del-norte/3-1.html"));
            boolean first = exchange.getRequestURI().getPath().endsWith("3-1.html");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(first ? 200 : 500, first ? page.length : -1);
            if (first) exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        queue("El Faro del Norte", "el-faro-del-norte", "3");
        Manga manga = MangaStore.readManga("El Faro del Norte");
        // Keeps the host but uses the random port of the local server (bound with port 0), so page
        // 1 is served and page 2 fails.
        manga.chapters.get(0).link = "http://es.ninemanga.com:" + site.getAddress().getPort() + "/chapter/el-faro-del-norte/3-1.html";
        MangaStore.writeManga(manga);
        MangaUtils.startDownload("El Faro del Norte");
        AppHost.waitFor(() -> MangaUtils.isThreadFinished("El Faro del Norte"));
        // Stopped only after the task has finished, so no request is cut off in the middle.
        site.stop(0);

        Manga.Chapter chapter = MangaStore.readManga("El Faro del Norte").chapters.get(0);
        // The failure leaves the status at 1 and the pages list empty, not partly filled.
        assertEquals(1, chapter.downloadStatus);
        assertTrue(chapter.pages.isEmpty());
    }

    @Test
    public void aCancelledOrFullCardDownloadStopsAndClearsTheDownloadingFlag() throws Exception {
        queue("Dulce Harén", "dulce-harem", "1");
        // never started, or cancelled: not tracked
        new ChapterDownloadTask("Dulce Harén").run();
        assertFalse(MangaStore.readManga("Dulce Harén").isDownloading);
        assertEquals(1, MangaStore.readManga("Dulce Harén").chapters.get(0).downloadStatus);
        assertFalse(new File(MangaUtils.storagePath, "DulceHarn").exists());

        queue("Dulce Harén", "dulce-harem", "1");
        // 100 blocks, with 0 free and 0 available, make the storage look full. startDownload must
        // then show the full-card toast and leave the status at 1.
        ShadowStatFs.registerStats(MangaUtils.getStoragePath(MangaUtils.currentActivity, false), 100, 0, 0);
        MangaUtils.startDownload("Dulce Harén");
        AppHost.waitFor(() -> MangaUtils.isNotTracked("Dulce Harén") && !MangaStore.readManga("Dulce Harén").isDownloading);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.full_sd_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(1, MangaStore.readManga("Dulce Harén").chapters.get(0).downloadStatus);
    }
}
