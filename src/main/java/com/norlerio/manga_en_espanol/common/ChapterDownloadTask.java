/*
 * Downloads every chapter of one stored manga whose download status is 1, working from the last
 * chapter in the list to the first. When a chapter's page list is empty, it first builds that list
 * by fetching the chapter's listing pages with Jsoup in a pool of worker threads. It then saves
 * each page image through MangaUtils in a second pool and counts the saves on the chapter.
 * Progress is written back with MangaStore after every chapter, and cancellation is checked
 * through MangaUtils.isNotTracked before each step. When the run ends it gives back its slot in
 * MangaUtils.activeDownloads and asks MangaUtils to start the next queued download.
 */
package com.norlerio.manga_en_espanol.common;

import android.widget.Toast;

import com.norlerio.manga_en_espanol.R;

import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChapterDownloadTask implements Runnable {
    /**
     * Key used to read the manga from MangaStore and to check for cancellation.
     */
    private String mangaName;

    public ChapterDownloadTask(String mangaName) {
        this.mangaName = mangaName;
    }


    @Override
    public void run() {
        // The manga is reread from the store on each run, so chapter statuses and page lists saved
        // by an earlier run are picked up. A null result goes to the else branch at the bottom.
        Manga manga = MangaStore.readManga(mangaName);
        if (manga != null && manga.isDownloading) {
            try {
                // Chapters are walked from the highest index down to 0, and the index i is reused
                // at the end to put the updated chapter back in its place.
                for (int i = manga.chapters.size() - 1; i >= 0; i--) {
                    //user cancelled download
                    if (MangaUtils.isNotTracked(mangaName)) return;

                    // A full disk stops the whole manga, not just this chapter: the thread is
                    // cancelled and a toast is posted on the UI thread. The return still runs the
                    // finally block below, which clears isDownloading and frees the slot.
                    if (!MangaUtils.hasFreeSpace()) {
                        MangaUtils.cancelThread(mangaName);
                        MangaUtils.currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MangaUtils.currentActivity,
                                        MangaUtils.currentActivity.getString(R.string.full_sd_msg),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }


                    final Manga.Chapter chapter = manga.chapters.get(i);
                    // only chapters marked for download (status 1) are processed
                    if (chapter.downloadStatus != 1) continue;
                    //fill in chapter list with download links to all of its pages
                    if (chapter.pages.size() == 0) {
                        try {
                            // Five core threads with an unbounded queue, so at most five listing
                            // pages are fetched at once and the rest wait in the queue.
                            ThreadPoolExecutor listExecutor = new ThreadPoolExecutor(5, Integer.MAX_VALUE,
                                    1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
                            final String chapterUrl = chapter.link;
                            // Set when a listing page fails, which leaves the page list short.
                            final boolean[] listFailed = {false};
                            Document response;
                            int imgCount = 0;
                            String chapterTitle = "";
                            final Element doc;
                            Element options;
                            Elements info;

                            // The chapter link is fetched once with a 20 second timeout. Its body
                            // serves as listing page 1 and also gives the page count.
                            response = Jsoup.connect(chapterUrl).timeout(20000).get();
                            doc = response.body();

                            options = doc.getElementById("page");
                            info = doc.getElementsByClass("pic_download");
                            // The number of listing pages is the number of option entries under
                            // the element with id page. If that element or the pic_download
                            // element is missing, the exception is caught below and the chapter is
                            // skipped for this run.
                            imgCount = options.getElementsByTag("option").size();
                            chapterTitle = info.first().ownText().replaceAll(".* of ", "");

                            for (int page = 1; page <= imgCount; page++) {
                                //user cancelled download
                                if (MangaUtils.isNotTracked(mangaName)) { listExecutor.shutdown(); return; }

                                // Swaps a digit, any one character and html in the chapter link
                                // for the page number and .html; for a link ending in 1.html and
                                // page 3 this gives a link ending in 3.html.
                                final String pageUrl = chapterUrl.replaceAll("\\d.html", page + ".html");
                                final int pageNo = page;
                                listExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Document pageResponse = null;
                                            Elements images;
                                            Element pgDoc = doc;
                                            Element imgBox;
                                            Manga.MangaPage mangaPage;
                                            String imgName;
                                            String imgUrl;
                                            int imgCount = 0;

                                            // Page 1 reuses the body already fetched above instead
                                            // of downloading it again.
                                            if (pageNo > 1) {
                                                pageResponse = Jsoup.connect(pageUrl).timeout(20000).get();
                                                pgDoc = pageResponse.body();
                                            }

                                            images = pgDoc.getElementsByClass("pic_box");
                                            // Numbering assumes ten images per listing page: page
                                            // 1 starts at 1 and page 3 starts at 21. This number
                                            // names the file and is the sort key later.
                                            imgCount = (pageNo - 1) * 10 + 1;
                                            for (Element img : images) {
                                                imgName = mangaName + "/" + chapter.name + "/" + imgCount + ".jpg";
                                                // Removes every character that is not a word
                                                // character, in the two escaped Unicode letter
                                                // ranges, a digit, underscore, slash, dot or hyphen.
                                                // For example "One Piece/Ch 1/3.jpg" becomes
                                                // "OnePiece/Ch1/3.jpg", keeping the slashes between
                                                // manga, chapter and file.
                                                imgName = imgName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                                imgUrl = img.getElementsByTag("img").first().attr("src");

                                                mangaPage = new Manga.MangaPage();
                                                mangaPage.name = imgName;
                                                mangaPage.imgLink = imgUrl;
                                                mangaPage.number = imgCount;

                                                // Listing tasks run at the same time, so additions
                                                // to the shared page list are made under the
                                                // chapter's lock.
                                                synchronized (chapter) { chapter.pages.add(mangaPage); }
                                                imgCount++;
                                            }
                                        } catch (Exception e) {
                                            // A failure on any one listing page marks the whole
                                            // list as incomplete; the flag is read after the pool
                                            // finishes.
                                            e.printStackTrace();
                                            listFailed[0] = true;
                                        }
                                    }
                                });
                            }
                            listExecutor.shutdown();
                            // Waits up to three minutes for the listing tasks before the flag and
                            // the page list are read.
                            listExecutor.awaitTermination(3, TimeUnit.MINUTES);
                            // A short list is dropped: the chapter stays chosen and is listed again
                            // on the next download.
                            if (listFailed[0]) {
                                chapter.pages.clear();
                                continue;
                            }

                            //fix out of order downloads
                            Comparator comparator = new Comparator() {
                                @Override
                                public int compare(Object object1, Object object2) {
                                    return compareByOrder((Manga.MangaPage) object1, (Manga.MangaPage) object2);
                                }

                                public int compareByOrder(Manga.MangaPage mp1, Manga.MangaPage mp2) {
                                    // Sorts in ascending image number. Pages are added in whatever
                                    // order the tasks finish, so the list is sorted before
                                    // downloading.
                                    return mp1.number - mp2.number;
                                }
                            };

                            Collections.sort(chapter.pages, comparator);

                        } catch (Exception e) {
                            // A failure while listing leaves the chapter at status 1 and moves on
                            // to the next chapter.
                            e.printStackTrace();
                            continue;
                        }
                    }

                    //start downloading pages in a thread pool
                    chapter.downloadNumber = 0;
                    // The count is rebuilt on each run: each file already on disk and each new
                    // successful save adds one. Two core threads with an unbounded queue keep at
                    // most two image downloads running at a time.
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(2, Integer.MAX_VALUE,
                            1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

                    for (final Manga.MangaPage page : chapter.pages) {
                        //user cancelled download
                        if (MangaUtils.isNotTracked(mangaName)) { executor.shutdown(); return; }

                        //skip pages that have already been downloaded
                        if (MangaUtils.isSavedFile(page.name, MangaUtils.storagePath)) {
                            // Counted under the chapter lock because the download tasks update the
                            // same counter at the same time.
                            synchronized (chapter) { chapter.downloadNumber++; }
                            continue;
                        }
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Queued tasks check for cancellation again when they start, since
                                // the user may cancel after they were queued.
                                if (MangaUtils.isNotTracked(mangaName)) return;
                                try {
                                    //user cancelled download
                                    if (!MangaUtils.isNotTracked(mangaName)) {
                                        // Spaces in the stored image link are encoded as %20
                                        // before the URL is built.
                                        String imgUrl = page.imgLink.replaceAll(" ", "%20");
                                        // Only a save reported as successful counts toward
                                        // completion. A failed save while space remains goes
                                        // uncounted, so the chapter stays at status 1 and its
                                        // missing pages are tried on a later run.
                                        if (MangaUtils.downloadToStorage(new URL(imgUrl), page.name, MangaUtils.storagePath)) {
                                            synchronized (chapter) { chapter.downloadNumber++; }
                                        } else if (!MangaUtils.hasFreeSpace()) {
                                            // A failed save with no free space cancels the manga
                                            // and shows the same toast as the check at the top of
                                            // the loop.
                                            MangaUtils.cancelThread(mangaName);
                                            MangaUtils.currentActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(MangaUtils.currentActivity,
                                                            MangaUtils.currentActivity.getString(R.string.full_sd_msg),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    executor.shutdown();
                    // Waits up to five minutes for the downloads before the count is compared with
                    // the page total.
                    executor.awaitTermination(5, TimeUnit.MINUTES);

                    // all pages saved: mark chapter as done (status 2)
                    if (chapter.downloadNumber == chapter.pages.size())
                        chapter.downloadStatus = 2;
                    // Storage info is reloaded from the manga's folder under storagePath after
                    // every chapter.
                    manga.storage = MangaUtils.loadStorage((MangaUtils.storagePath + "/" + manga.name));
                    manga.chapters.set(i, chapter);
                    // Saved after each chapter, so finished chapters are kept even if a later
                    // chapter fails or the task is cancelled.
                    MangaStore.updateStoredManga(manga);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit from the try, including the early returns on cancellation or
                // a full disk, so the stored manga ends up marked as not downloading.
                manga.isDownloading = false;
                MangaStore.updateStoredManga(manga);
                // Decremented under the MangaUtils class lock and never taken below zero, then the
                // next queued download is started.
                synchronized (MangaUtils.class) { if (MangaUtils.activeDownloads > 0) MangaUtils.activeDownloads--; }
                MangaUtils.startNextThread();
            }
        } else {
            // A missing manga, or one not marked as downloading, still gives back its slot so the
            // queue keeps moving.
            synchronized (MangaUtils.class) { if (MangaUtils.activeDownloads > 0) MangaUtils.activeDownloads--; }
            MangaUtils.startNextThread();
        }
    }
}
