/*
 * Checks how MangaStore writes and reads a manga with its chapters and pages, and how missing JSON
 * fields are defaulted. It also checks how persistManga and updateStoredManga merge a fresh site
 * copy into the stored one, and how DeviceUtils string lists round-trip. The static builders manga
 * and page make bare fixtures, which MangaUtilsTest reuses.
 */
package com.norlerio.manga_en_espanol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norlerio.manga_en_espanol.common.DeviceUtils;
import com.norlerio.manga_en_espanol.common.Manga;
import com.norlerio.manga_en_espanol.common.MangaStore;
import com.norlerio.manga_en_espanol.common.MangaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** MangaStore's persisted form, and the string lists DeviceUtils keeps beside it. */
@RunWith(RobolectricTestRunner.class)
public class MangaStoreTest {

    /**
     * Store and current activity are static in MangaUtils, so both are set again before each test.
     */
    @Before
    public void store() {
        MangaUtils.initStore(RuntimeEnvironment.getApplication());
        MangaUtils.currentActivity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * Chapters are added in the order given, so index 0 is the first name. Every other field keeps
     * its default.
     */
    static Manga manga(String name, String... chapters) {
        Manga manga = new Manga();
        manga.name = name;
        for (String chapterName : chapters) {
            Manga.Chapter chapter = new Manga.Chapter();
            chapter.name = chapterName;
            manga.chapters.add(chapter);
        }
        return manga;
    }

    /**
     * imgLink is the site's files prefix followed by the name, so page("a.jpg") points at a.jpg
     * under that prefix.
     */
    static Manga.MangaPage page(String name) {
        Manga.MangaPage page = new Manga.MangaPage();
        page.name = name;
        page.imgLink = "http://es.ninemanga.com/files/" + name;
        return page;
    }

    @Test
    public void writtenMangaReadsBackWithItsChaptersAndPages() {
        // Every string field and both flags get non-default values, so a field dropped on write or
        // read fails the list comparison below.
        Manga manga = manga("Balón de Oro", "Capítulo 2", "Capítulo 1");
        manga.chapter = "Capítulo 2";
        manga.chapterLink = "http://es.ninemanga.com/chapter/balon-de-oro/2-1.html";
        manga.desc = "Un portero suplente";
        manga.genres = "Deporte";
        manga.link = "http://es.ninemanga.com/manga/balon-de-oro.html";
        manga.views = "12600";
        manga.imgLink = "http://es.ninemanga.com/files/cover/balon-de-oro.jpg";
        manga.isDownloading = true;
        manga.storage = "5 KB";
        manga.isNew = true;
        manga.updateDate = "Dec 05, 2026";
        manga.status = "En curso";
        Manga.Chapter chapter = manga.chapters.get(0);
        chapter.link = "http://es.ninemanga.com/chapter/balon-de-oro/2-1.html";
        chapter.downloadStatus = 2;
        chapter.downloadNumber = 1;
        chapter.isRead = true;
        chapter.pages.add(page("BalndeOro/Captulo2/1.jpg"));
        MangaStore.writeManga(manga);

        assertTrue(MangaStore.isStored("Balón de Oro"));
        Manga read = MangaStore.readManga("Balón de Oro");
        assertEquals(Arrays.asList(manga.name, manga.chapter, manga.chapterLink, manga.desc, manga.genres, manga.link,
                manga.views, manga.imgLink, manga.storage, manga.updateDate, manga.status),
                Arrays.asList(read.name, read.chapter, read.chapterLink, read.desc, read.genres, read.link,
                        read.views, read.imgLink, read.storage, read.updateDate, read.status));
        assertTrue(read.isDownloading && read.isNew);
        Manga.Chapter readChapter = read.chapters.get(0);
        assertEquals(Arrays.asList(chapter.name, chapter.link), Arrays.asList(readChapter.name, readChapter.link));
        assertEquals(2, readChapter.downloadStatus);
        assertEquals(1, readChapter.downloadNumber);
        assertTrue(readChapter.isRead);
        assertEquals("BalndeOro/Captulo2/1.jpg", readChapter.pages.get(0).name);
        assertEquals("http://es.ninemanga.com/files/BalndeOro/Captulo2/1.jpg", readChapter.pages.get(0).imgLink);
        // The second chapter was written without pages and still reads back with an empty,
        // non-null list.
        assertEquals("Capítulo 1", read.chapters.get(1).name);
        assertTrue(read.chapters.get(1).pages.isEmpty());
    }

    @Test
    public void missingFieldsReadAsDefaultsAndAMissingNameOrEntryAsNull() {
        // ImageList is a string rather than a list here. Parsing still succeeds and the chapter
        // simply gets no pages.
        Manga parsed = MangaStore.parseManga("{\"Name\":\"Supervivientes\",\"ChapterList\":[{\"Name\":\"Capítulo 1\",\"ImageList\":\"broken\"}]}");
        assertEquals("Supervivientes", parsed.name);
        // The joined text is empty only if all five fields are empty strings; a null would add the
        // text null.
        assertEquals("", parsed.link + parsed.desc + parsed.storage + parsed.updateDate + parsed.status);
        assertFalse(parsed.isDownloading || parsed.isNew);
        assertEquals(0, parsed.chapters.get(0).downloadStatus);
        assertTrue(parsed.chapters.get(0).pages.isEmpty());

        // Without Name the whole entry parses to null, and reading a name never written also gives
        // null.
        assertNull(MangaStore.parseManga("{\"Views\":\"1\"}"));
        assertNull(MangaStore.readManga("Nadie"));
        assertFalse(MangaStore.isStored("Nadie"));
    }

    @Test
    public void persistFillsMissingPagesAndUpdateKeepsTheReadAndDownloadState() {
        // The stored copy has Capítulo 2 read, at downloadStatus 2 and with one page.
        Manga stored = manga("Supervivientes", "Capítulo 2", "Capítulo 1");
        stored.chapters.get(0).pages.add(page("a.jpg"));
        stored.chapters.get(0).isRead = true;
        stored.chapters.get(0).downloadStatus = 2;
        MangaStore.writeManga(stored);

        // a fresh copy from the site knows the chapters but not their pages or state
        MangaStore.persistManga(manga("Supervivientes", "Capítulo 3", "Capítulo 2"));
        // After persistManga, Capítulo 2 sits at index 1 behind the new Capítulo 3. It has kept
        // its stored page but not its read flag.
        Manga persisted = MangaStore.readManga("Supervivientes");
        assertEquals(1, persisted.chapters.get(1).pages.size());
        assertFalse(persisted.chapters.get(1).isRead);

        // The original is written again because persistManga replaced it. updateStoredManga then
        // carries Capítulo 2's read flag and status 2 over, while Capítulo 3 starts at 0.
        MangaStore.writeManga(stored);
        MangaStore.updateStoredManga(manga("Supervivientes", "Capítulo 3", "Capítulo 2"));
        Manga updated = MangaStore.readManga("Supervivientes");
        assertTrue(updated.chapters.get(1).isRead);
        assertEquals(2, updated.chapters.get(1).downloadStatus);
        assertEquals(0, updated.chapters.get(0).downloadStatus);
    }

    @Test
    public void stringListsRoundTripAndAMissingListIsEmpty() {
        // A list never written reads as empty, and put followed by get keeps the given order.
        DeviceUtils store = MangaUtils.getStore();
        assertTrue(store.getStringList("FAVORITES").isEmpty());
        store.putStringList("FAVORITES", new ArrayList<>(Arrays.asList("Noche de Mafia", "Balón de Oro")));
        assertEquals(Arrays.asList("Noche de Mafia", "Balón de Oro"), store.getStringList("FAVORITES"));
        assertTrue(store.hasKey("FAVORITES"));

        // clear removes every key, after which getString on a missing key returns an empty string.
        store.clear();
        assertFalse(store.hasKey("FAVORITES"));
        assertEquals("", store.getString("FAVORITES"));
        // The AssertionError is not a NullPointerException, so it escapes the catch and fails the
        // test if null were accepted. The catch then checks that nothing was stored under KEY.
        try {
            store.putString("KEY", null);
            throw new AssertionError("a null value is refused");
        } catch (NullPointerException expected) {
            assertFalse(store.hasKey("KEY"));
        }
    }
}
